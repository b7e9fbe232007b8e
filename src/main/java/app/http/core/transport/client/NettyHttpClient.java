/*
 * Sends one HTTP/1.1 request per send and reports each stage to the listener. send reuses an
 * active idle channel or resolves the host; connect tries the addresses in order, adding TLS for
 * https; exchange writes the request and adds an Exchange handler to read the response. Exchange
 * ends the send once: the last content completes the AsyncResult and pools a keep-alive channel,
 * while an error, close or timeout fails it, unless a pooled channel had no response yet, which
 * sends again with the same result. All sends share the event loop group, idle map and SslContext.
 */
package app.http.core.transport.client;

import com.transsion.http2.Request;
import com.transsion.http2.uri.Uri;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.PrematureChannelClosureException;
import io.netty.handler.codec.http.DefaultFullHttpRequest;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpClientCodec;
import io.netty.handler.codec.http.HttpContent;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpObject;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.LastHttpContent;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.SslHandler;
import io.netty.resolver.DefaultNameResolver;
import io.netty.resolver.NameResolver;
import io.netty.util.concurrent.Future;
import io.netty.util.concurrent.ScheduledFuture;

import app.http.core.AsyncResult;
import app.http.core.HttpListener;
import app.http.core.transport.ResponseBodyChunk;
import app.http.core.transport.ResponseStatus;

import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.SSLException;

/**
 * Sends requests over HTTP/1.1 on Netty NIO channels and tells the listener of each stage. Idle
 * keep-alive channels are kept per scheme, host and port and taken first.
 */
public class NettyHttpClient {

    private final EventLoopGroup group = new NioEventLoopGroup();
    private final Map<String, Queue<Channel>> idleChannels = new ConcurrentHashMap<>();
    private SslContext sslContext;

    /**
     * Sends the request. Pass null as result; the client passes the send's own result when it
     * sends again after a pooled channel failed before any response.
     */
    public <T> AsyncResult<T> send(final Request request, final HttpListener<T> listener, AsyncResult<T> result) {
        // A resend passes the result it is already completing, so the caller's future, its
        // listener and its channel field carry on across attempts.
        final AsyncResult<T> sendResult = result != null ? result : new AsyncResult<T>(listener);
        final Uri uri = request.getUri();
        final String key = uri.getScheme() + "://" + uri.getHost() + ":" + uri.getPort();
        listener.onPoolAcquire();
        // Creating the queue here is what lets complete later call idleChannels.get(key) without a
        // null check.
        Queue<Channel> idle = idleChannels.computeIfAbsent(key, k -> new ConcurrentLinkedQueue<>());
        for (Channel channel = idle.poll(); channel != null; channel = idle.poll()) {
            if (channel.isActive()) {
                // pooled is true, which lets Exchange send again if this channel fails before any
                // response arrives.
                exchange(channel, key, true, request, listener, sendResult);
                return sendResult;
            }
        }
        // A fixed address skips resolution and its callbacks; the request goes to that address on
        // the uri port.
        if (request.getAddress() != null) {
            InetSocketAddress address = new InetSocketAddress(request.getAddress(), uri.getPort());
            connect(Collections.singletonList(address), 0, null, key, request, listener, sendResult);
            return sendResult;
        }
        final String host = uri.getHost();
        listener.onResolveBegin(host);
        // The request's resolver wins; otherwise a new DefaultNameResolver bound to the group's
        // next event loop is used.
        NameResolver<InetAddress> resolver = request.getNameResolver() != null
                ? request.getNameResolver() : new DefaultNameResolver(group.next());
        resolver.resolveAll(host).addListener((Future<List<InetAddress>> future) -> {
            if (!future.isSuccess()) {
                listener.onResolveFailed(host, future.cause());
                sendResult.fail(future.cause());
                return;
            }
            List<InetSocketAddress> addresses = new ArrayList<>();
            for (InetAddress address : future.getNow()) {
                addresses.add(new InetSocketAddress(address, uri.getPort()));
            }
            listener.onResolved(host, addresses);
            connect(addresses, 0, null, key, request, listener, sendResult);
        });
        return sendResult;
    }

    /** Connects to each address in turn from index on; fails with the last cause when none connects. */
    private <T> void connect(final List<InetSocketAddress> addresses, final int index, Throwable lastCause, final String key,
                             final Request request, final HttpListener<T> listener, final AsyncResult<T> result) {
        if (result.isDone()) {
            return;
        }
        // Example: if three addresses all refuse, index 3 fails the send with the third cause; an
        // empty list fails at index 0 with a ConnectException.
        if (index >= addresses.size()) {
            result.fail(lastCause != null ? lastCause : new ConnectException("no address for " + request.getUri().getHost()));
            return;
        }
        final InetSocketAddress address = addresses.get(index);
        final Uri uri = request.getUri();
        final boolean https = "https".equalsIgnoreCase(uri.getScheme());
        listener.onConnectStart(address);
        Bootstrap bootstrap = new Bootstrap().group(group).channel(NioSocketChannel.class)
                .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, request.getConnectTimeout())
                .handler(new ChannelInitializer<Channel>() {
                    @Override
                    protected void initChannel(Channel channel) throws SSLException {
                        if (https) {
                            // The SslHandler goes before the codec so the codec reads and writes
                            // plain HTTP; the uri host and port are given to the engine as its
                            // peer.
                            channel.pipeline().addLast(sslContext().newHandler(channel.alloc(), uri.getHost(), uri.getPort()));
                        }
                        channel.pipeline().addLast(new HttpClientCodec());
                    }
                });
        // A failed attempt moves on to the next address, passing its cause along as lastCause.
        bootstrap.connect(address).addListener((ChannelFutureListener) future -> {
            final Channel channel = future.channel();
            if (!future.isSuccess()) {
                listener.onConnectFailed(address, future.cause());
                connect(addresses, index + 1, future.cause(), key, request, listener, result);
                return;
            }
            listener.onConnected(address, channel);
            // Plain HTTP writes at once; pooled is false, so a failure on a fresh channel is never
            // sent again.
            if (!https) {
                exchange(channel, key, false, request, listener, result);
                return;
            }
            listener.onTlsHandshakeStart();
            final SslHandler sslHandler = channel.pipeline().get(SslHandler.class);
            sslHandler.handshakeFuture().addListener(handshake -> {
                if (handshake.isSuccess()) {
                    listener.onTlsHandshakeSuccess(sslHandler.engine().getSession());
                    exchange(channel, key, false, request, listener, result);
                } else {
                    listener.onTlsHandshakeFailure(handshake.cause());
                    // Stored first so that fail closes this channel, which no Exchange owns on
                    // this path.
                    result.channel = channel;
                    result.fail(handshake.cause());
                }
            });
        });
    }

    /**
     * Synchronized because connect callbacks on different event loop threads may reach it at once;
     * only the first call builds the context.
     */
    private synchronized SslContext sslContext() throws SSLException {
        if (sslContext == null) {
            sslContext = SslContextBuilder.forClient().build();
        }
        return sslContext;
    }

    /** Writes the request on the channel; the response is read by an Exchange. */
    private <T> void exchange(Channel channel, String key, boolean pooled, Request request, final HttpListener<T> listener,
                              AsyncResult<T> result) {
        // Stored before the check so a cancel from now on closes this channel; a send that already
        // ended gets the channel closed instead of used.
        result.channel = channel;
        if (result.isDone()) {
            channel.close();
            return;
        }
        listener.onChannelReady(channel);
        Uri uri = request.getUri();
        byte[] body = request.getBody();
        // The body array is wrapped, not copied, so the request's own array is what gets written;
        // a null body becomes an empty buffer.
        final FullHttpRequest outbound = new DefaultFullHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.valueOf(request.getMethod()),
                uri.getPathWithQuery(), body == null ? Unpooled.EMPTY_BUFFER : Unpooled.wrappedBuffer(body));
        outbound.headers().set(HttpHeaderNames.HOST, uri.getHost() + ":" + uri.getPort());
        if (request.getHeaders() != null) {
            outbound.headers().add(request.getHeaders());
        }
        // Content-Length is set only for a non-null body: a 5-byte body sends Content-Length: 5.
        if (body != null) {
            HttpUtil.setContentLength(outbound, body.length);
        }
        final Exchange<T> exchange = new Exchange<>(channel, key, pooled, request, listener, result);
        channel.pipeline().addLast(exchange);
        final int requestTimeout = request.getRequestTimeout();
        // The timer starts now and covers the write and the whole response; it runs on the
        // channel's event loop, like the Exchange callbacks, so Exchange fields need no lock. 0 or
        // less sets no timer.
        if (requestTimeout > 0) {
            exchange.timeout = channel.eventLoop().schedule(
                    () -> exchange.fail(new TimeoutException("no response within " + requestTimeout + " ms")),
                    requestTimeout, TimeUnit.MILLISECONDS);
        }
        // A failed write goes through Exchange.fail, so the resend rule for pooled channels
        // applies to it too.
        channel.writeAndFlush(outbound).addListener(future -> {
            if (future.isSuccess()) {
                listener.onRequestSent(new OutboundRequest(outbound));
            } else {
                exchange.fail(future.cause());
            }
        });
    }

    /** Reads one response on a channel and ends the send, once. Runs on the channel's event loop. */
    private final class Exchange<T> extends SimpleChannelInboundHandler<HttpObject> {
        private final Channel channel;
        private final String key;
        private final boolean pooled;
        private final Request request;
        private final HttpListener<T> listener;
        private final AsyncResult<T> result;
        ScheduledFuture<?> timeout;
        /**
         * Set by the first response object; once set, a failure is never sent again.
         */
        private boolean responded;
        /**
         * Taken from the response's HTTP version and Connection header; decides between pooling
         * and closing the channel.
         */
        private boolean keepAlive;
        private boolean ended;

        Exchange(Channel channel, String key, boolean pooled, Request request, HttpListener<T> listener, AsyncResult<T> result) {
            this.channel = channel;
            this.key = key;
            this.pooled = pooled;
            this.request = request;
            this.listener = listener;
            this.result = result;
        }

        @Override
        protected void channelRead0(ChannelHandlerContext ctx, HttpObject message) {
            if (ended) {
                return;
            }
            try {
                // Two separate ifs because one object can be both an HttpResponse and an
                // HttpContent.
                if (message instanceof HttpResponse) {
                    HttpResponse response = (HttpResponse) message;
                    responded = true;
                    keepAlive = HttpUtil.isKeepAlive(response);
                    listener.onStatusReceived(new ResponseStatus(response));
                    listener.onHeadersReceived(response.headers());
                }
                if (message instanceof HttpContent) {
                    responded = true;
                    if (((HttpContent) message).content().isReadable()) {
                        // getBytes copies the readable bytes, so the chunk stays valid after
                        // SimpleChannelInboundHandler releases the message.
                        listener.onBodyPartReceived(new ResponseBodyChunk(ByteBufUtil.getBytes(((HttpContent) message).content())));
                    }
                    if (message instanceof LastHttpContent) {
                        HttpHeaders trailing = ((LastHttpContent) message).trailingHeaders();
                        if (!trailing.isEmpty()) {
                            listener.onTrailingHeadersReceived(trailing);
                        }
                        // onCompleted runs before complete, so if it throws, the send fails
                        // instead of completing.
                        complete(ctx, listener.onCompleted());
                    }
                }
            } catch (Exception e) {
                // By now responded is set, so a listener exception always fails the send and never
                // sends again.
                fail(e);
            }
        }

        @SuppressWarnings("unchecked")
        private void complete(ChannelHandlerContext ctx, Object value) {
            // Ending first cancels the timer so it cannot fail a send that is completing.
            end();
            // Removing this handler leaves a pooled channel's pipeline with only TLS and the
            // codec, ready for the next Exchange.
            ctx.pipeline().remove(this);
            if (keepAlive && channel.isActive()) {
                idleChannels.get(key).add(channel);
                listener.onChannelOffered(channel);
            } else {
                channel.close();
            }
            result.complete((T) value);
        }

        private void end() {
            ended = true;
            if (timeout != null) {
                timeout.cancel(false);
            }
        }

        /** Fails the send, or sends again on a new connection when a pooled channel had no response. */
        void fail(Throwable cause) {
            if (ended) {
                return;
            }
            end();
            // Example: an idle pooled channel the server has closed fires channelInactive before
            // any response; with the result still open, the channel is closed, onRetry is told and
            // send runs again with the same result, taking another idle channel or connecting
            // anew.
            if (pooled && !responded && !result.isDone()) {
                channel.close();
                listener.onRetry();
                send(request, listener, result);
            } else {
                // AsyncResult.fail closes this channel through result.channel and tells onFailure,
                // unless the result is already done.
                result.fail(cause);
            }
        }

        @Override
        public void channelInactive(ChannelHandlerContext ctx) {
            // Any close before the last content fails the send, or sends again for a pooled
            // channel with no response yet.
            fail(new PrematureChannelClosureException("channel closed before the response ended"));
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
            fail(cause);
        }
    }
}
