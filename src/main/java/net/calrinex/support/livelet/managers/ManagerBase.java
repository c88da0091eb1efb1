/*
 * Empty abstract base class with no members or behaviour.
 */
package net.calrinex.support.livelet.managers;

public abstract class ManagerBase
{
}
