/*
 * Wraps a received HttpResponse; code reads its numeric status, such as 200 or 404.
 */
package app.http.core.transport;

import io.netty.handler.codec.http.HttpResponse;

/**
 * The status line of a received response.
 */
public class ResponseStatus {

    public final HttpResponse response;

    public ResponseStatus(HttpResponse response) {
        this.response = response;
    }

    public int code() {
        return response.status().code();
    }
}
