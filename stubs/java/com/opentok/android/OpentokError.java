// Stand-in for the OpenTok Android SDK's OpentokError: the error handed to the listeners' onError.
package com.opentok.android;

/**
 * Unlike OpenTok's OpentokError, carries no message or code.
 */
public class OpentokError {
}
