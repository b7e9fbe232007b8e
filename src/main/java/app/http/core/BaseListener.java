/*
 * Gives every HttpListener callback a body that does nothing, so a listener extends this class and
 * overrides only the stages it watches. The four response callbacks answer CONTINUE, the only
 * ListenerAction, and onCompleted answers null, which NettyHttpClient passes on as the value of
 * the send's AsyncResult.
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
 * An HttpListener that does nothing: subclasses override only the callbacks they need.
 */
public class BaseListener<T> implements HttpListener<T> {

    /**
     * The stage callbacks up to onTlsHandshakeFailure return nothing, so leaving them empty
     * changes no part of the send.
     */
    @Override
    public void onResolveBegin(String host) {
    }

    @Override
    public void onResolved(String host, List<InetSocketAddress> resolvedIps) {
    }

    @Override
    public void onResolveFailed(String host, Throwable throwable) {
    }

    @Override
    public void onConnectStart(InetSocketAddress remoteAddress) {
    }

    @Override
    public void onConnected(InetSocketAddress remoteAddress, Channel channel) {
    }

    @Override
    public void onConnectFailed(InetSocketAddress remoteAddress, Throwable throwable) {
    }

    @Override
    public void onPoolAcquire() {
    }

    @Override
    public void onChannelReady(Channel channel) {
    }

    @Override
    public void onChannelOffered(Channel channel) {
    }

    @Override
    public void onRequestSent(OutboundRequest outboundRequest) {
    }

    @Override
    public void onRetry() {
    }

    @Override
    public void onTlsHandshakeStart() {
    }

    @Override
    public void onTlsHandshakeSuccess(SSLSession session) {
    }

    @Override
    public void onTlsHandshakeFailure(Throwable cause) {
    }

    @Override
    public ListenerAction onStatusReceived(ResponseStatus responseStatus) throws Exception {
        // NettyHttpClient ignores the returned action.
        return ListenerAction.CONTINUE;
    }

    @Override
    public ListenerAction onHeadersReceived(HttpHeaders httpHeaders) throws Exception {
        return ListenerAction.CONTINUE;
    }

    @Override
    public ListenerAction onBodyPartReceived(ResponseChunk responseChunk) throws Exception {
        return ListenerAction.CONTINUE;
    }

    @Override
    public ListenerAction onTrailingHeadersReceived(HttpHeaders httpHeaders) throws Exception {
        return ListenerAction.CONTINUE;
    }

    @Override
    public Object onCompleted() throws Exception {
        // Without an override the send completes with null, so a caller that expects a value must
        // override this.
        return null;
    }

    /**
     * Without an override a failure is seen only through the AsyncResult, which completes
     * exceptionally with the same cause.
     */
    @Override
    public void onFailure(Throwable t) {
    }
}
