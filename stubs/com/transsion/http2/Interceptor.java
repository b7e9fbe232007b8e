package com.transsion.http2;

/**
 * Stand-in for the http2 client library's interceptor type: the project only passes and stores it.
 */
public interface Interceptor {
}
