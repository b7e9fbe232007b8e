/*
 * Lists the stages of one send in the order NettyHttpClient calls them: onPoolAcquire, then either
 * a reused channel or the resolve, connect and TLS callbacks of each attempt, then onChannelReady,
 * onRequestSent, status, headers, each non-empty body part, non-empty trailing headers and
 * onCompleted, and onChannelOffered when the channel is kept. onRetry marks a resend, after which
 * the sequence starts again at onPoolAcquire.
 */
package app.http.core;

import io.netty.channel.Channel;
import io.netty.handler.codec.http.HttpHeaders;

import app.http.core.transport.ResponseStatus;
import app.http.core.transport.client.OutboundRequest;

import java.net.InetSocketAddress;
import java.util.List;

import javax.net.ssl.SSLSession;

/**
 * Told of each stage of a send by NettyHttpClient. An exception thrown by a response callback
 * fails the send.
 */
public interface HttpListener<T> {

    /**
     * Has one value, and NettyHttpClient ignores what the response callbacks return.
     */
    enum ListenerAction {
        CONTINUE
    }

    void onResolveBegin(String host);

    void onResolved(String host, List<InetSocketAddress> resolvedIps);

    void onResolveFailed(String host, Throwable throwable);

    void onConnectStart(InetSocketAddress remoteAddress);

    void onConnected(InetSocketAddress remoteAddress, Channel channel);

    void onConnectFailed(InetSocketAddress remoteAddress, Throwable throwable);

    void onPoolAcquire();

    void onChannelReady(Channel channel);

    void onChannelOffered(Channel channel);

    void onRequestSent(OutboundRequest outboundRequest);

    void onRetry();

    void onTlsHandshakeStart();

    void onTlsHandshakeSuccess(SSLSession session);

    void onTlsHandshakeFailure(Throwable cause);

    ListenerAction onStatusReceived(ResponseStatus responseStatus) throws Exception;

    ListenerAction onHeadersReceived(HttpHeaders httpHeaders) throws Exception;

    ListenerAction onBodyPartReceived(ResponseChunk responseChunk) throws Exception;

    /**
     * Called only when the last content carries at least one trailing header.
     */
    ListenerAction onTrailingHeadersReceived(HttpHeaders httpHeaders) throws Exception;

    /** Its value completes the send's result. */
    Object onCompleted() throws Exception;

    /** Told once when the send fails or is cancelled (a CancellationException). */
    void onFailure(Throwable t);
}
