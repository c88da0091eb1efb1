// Stand-in for the OpenTok Android SDK's Stream: an opaque handle of one published stream.
package com.opentok.android;

/**
 * Unlike OpenTok's Stream, holds no stream id or connection.
 */
public class Stream {
}
