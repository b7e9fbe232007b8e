/*
 * Wraps the exact request object NettyHttpClient wrote, passed to onRequestSent once the write
 * succeeds.
 */
package app.http.core.transport.client;

import io.netty.handler.codec.http.HttpRequest;

/**
 * A request as NettyHttpClient wrote it.
 */
public class OutboundRequest {

    public final HttpRequest request;

    public OutboundRequest(HttpRequest request) {
        this.request = request;
    }
}
