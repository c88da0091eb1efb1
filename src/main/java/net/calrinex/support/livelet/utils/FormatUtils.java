/*
 * Static helpers that re-decode a string between ISO-8859-1 and UTF-8 and render a signed second
 * count as zero-padded hours and minutes, optionally with seconds.
 */
package net.calrinex.support.livelet.utils;

/**
 * Utility class containing static string formatting methods
 */
public abstract class FormatUtils {

    public static String latin1ToUtf8(String str) {
        try {
            // Encodes each char as one Latin-1 byte, then reads those bytes back as UTF-8.
            return new String(str.getBytes("ISO-8859-1"), "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            return null;
        }
    }

    public static String formatDuration(int seconds) {
        int hours = Math.abs(seconds) / 3600;
        int minutes = (Math.abs(seconds) % 3600) / 60;

        String sign = (seconds < 0) ? "-" : "";

        // Leftover seconds are dropped, so -3725 gives "-01:02".
        return String.format("%s%02d:%02d", sign, hours, minutes);
    }

    public static String formatDurationWithSeconds(int seconds) {
        int hours = Math.abs(seconds) / 3600;
        int minutes = (Math.abs(seconds) % 3600) / 60;
        int s = Math.abs(seconds) % 60;

        String sign = (seconds < 0) ? "-" : "";

        // 3725 gives "01:02:05".
        return String.format("%s%02d:%02d:%02d", sign, hours, minutes, s);
    }

    public static String utf8ToLatin1(String str) {
        try {
            // Reverse of latin1ToUtf8: each UTF-8 byte becomes one char.
            return new String(str.getBytes("UTF-8"), "ISO-8859-1");
        } catch (java.io.UnsupportedEncodingException e) {
            return null;
        }
    }
}
