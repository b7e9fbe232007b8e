package com.transsion.http2.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Stand-in for the http2 client library's StringUtils.
 */
public class StringUtils {

    public static String stackTrace2String(Throwable t) {
        StringWriter writer = new StringWriter();
        t.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
