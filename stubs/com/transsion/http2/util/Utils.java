package com.transsion.http2.util;

import android.util.Log;

/**
 * Stand-in for the http2 client library's Utils: its logger, written through android.util.Log, and
 * its IPv4 parser.
 */
public class Utils {

    public static final Logger LOG = new Logger();

    /** The four bytes of a dotted IPv4 address such as "10.0.0.1"; null for anything else. */
    public static byte[] textToNumericFormatV4(String text) {
        String[] parts = text == null ? new String[0] : text.split("\\.", -1);
        if (parts.length != 4) {
            return null;
        }
        byte[] bytes = new byte[4];
        for (int i = 0; i < 4; i++) {
            if (!parts[i].matches("\\d{1,3}") || Integer.parseInt(parts[i]) > 255) {
                return null;
            }
            bytes[i] = (byte) Integer.parseInt(parts[i]);
        }
        return bytes;
    }

    public static class Logger {
        private static final String TAG = "http2";

        public void d(String message) {
            Log.d(TAG, message);
        }

        public void i(String message) {
            Log.i(TAG, message);
        }

        public void w(String message) {
            Log.w(TAG, message);
        }

        public void e(String message) {
            Log.e(TAG, message);
        }

        public void e(Throwable t) {
            Log.e(TAG, String.valueOf(t), t);
        }
    }
}
