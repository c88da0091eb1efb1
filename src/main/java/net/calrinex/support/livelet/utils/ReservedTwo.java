/*
 * Declares an empty abstract class with no fields or methods.
 */
package net.calrinex.support.livelet.utils;

public abstract class ReservedTwo {
}
