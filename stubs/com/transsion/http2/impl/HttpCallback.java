package com.transsion.http2.impl;

/**
 * Stand-in for the http2 client library's callback: the outcome of a job.
 */
public interface HttpCallback {

    void onSuccess(int code, String url, String body);

    void onFailure(int code, String url, String message);
}
