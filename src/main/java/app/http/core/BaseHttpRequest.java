/*
 * Holds every setting of one request as public final fields and serves the Request view that
 * NettyHttpClient reads: uri, method, headers, body, address, name resolver and both timeouts. The
 * other fields are only stored here. toBuilder hands the request to an HttpRequestBuilder, the way
 * back to an editable form.
 */
package app.http.core;

import com.transsion.http2.Interceptor;
import com.transsion.http2.Request;
import com.transsion.http2.request.HttpRequestBuilder;
import com.transsion.http2.uri.Uri;

import io.netty.handler.codec.http.HttpHeaders;
import io.netty.resolver.NameResolver;

import app.http.core.dns.DnsConfig;
import app.http.core.task.params.headers.ExtraHeader;
import app.http.core.task.params.options.RequestOptions;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.List;

/**
 * A request as given by its caller. Its id is its creation time in milliseconds; it has no sub id
 * and is no ip-connect until a builder sets them.
 */
public class BaseHttpRequest implements Request {

    /**
     * Set once at construction from the clock, so two requests made in the same millisecond get
     * equal ids.
     */
    public final String id = String.valueOf(System.currentTimeMillis());
    public final String method;
    public final Uri uri;
    public final String userAgent;
    public final boolean followRedirect;
    /**
     * When not null, NettyHttpClient skips name resolution and connects to this address on the uri
     * port.
     */
    public final InetAddress address;
    public final InetAddress localAddress;
    /**
     * NettyHttpClient adds these after its own Host header; null adds nothing.
     */
    public final HttpHeaders headers;
    /**
     * A null body is sent as an empty buffer with no Content-Length; otherwise NettyHttpClient
     * wraps the array, without copying it, when writing.
     */
    public final byte[] body;
    public final List<byte[]> bodyParts;
    public final String contentType;
    public final ByteBuffer byteBufferBody;
    public final InputStream streamBody;
    public final RequestOptions options;
    public final List<RequestModifier> modifiers;
    public final List<ExtraHeader> extraHeaders;
    public final String remark;
    public final File fileBody;
    /**
     * A Boolean, so it may be null as well as true or false.
     */
    public final Boolean stream;
    /**
     * Milliseconds, given to Netty as the connect timeout of each address tried.
     */
    public final int connectTimeout;
    /**
     * Milliseconds from writing the request to its last content; NettyHttpClient sets no timer
     * when it is 0 or less.
     */
    public final int requestTimeout;
    public final long rangeOffset;
    public final Charset charset;
    public final DnsConfig dnsConfig;
    /**
     * When null, NettyHttpClient resolves with a DefaultNameResolver on its own event loop group.
     */
    public final NameResolver<InetAddress> nameResolver;
    public final Interceptor interceptor;
    public final String tempTag;
    public final String tempPathSuffix;
    public final boolean appendFile;

    /**
     * Nothing is checked or copied here: the caller's arrays, lists, stream and headers are kept
     * as they are, so changing them afterwards changes this request.
     */
    public BaseHttpRequest(String method, Uri uri, String userAgent, boolean followRedirect, InetAddress address, InetAddress localAddress,
                           HttpHeaders headers, byte[] body, List<byte[]> bodyParts, String contentType, ByteBuffer byteBufferBody,
                           InputStream streamBody, RequestOptions options, List<RequestModifier> modifiers, List<ExtraHeader> extraHeaders,
                           String remark, File fileBody, Boolean stream, int connectTimeout, int requestTimeout, long rangeOffset,
                           Charset charset, DnsConfig dnsConfig, NameResolver<InetAddress> nameResolver, Interceptor interceptor,
                           String tempTag, String tempPathSuffix, boolean appendFile) {
        this.method = method;
        this.uri = uri;
        this.userAgent = userAgent;
        this.followRedirect = followRedirect;
        this.address = address;
        this.localAddress = localAddress;
        this.headers = headers;
        this.body = body;
        this.bodyParts = bodyParts;
        this.contentType = contentType;
        this.byteBufferBody = byteBufferBody;
        this.streamBody = streamBody;
        this.options = options;
        this.modifiers = modifiers;
        this.extraHeaders = extraHeaders;
        this.remark = remark;
        this.fileBody = fileBody;
        this.stream = stream;
        this.connectTimeout = connectTimeout;
        this.requestTimeout = requestTimeout;
        this.rangeOffset = rangeOffset;
        this.charset = charset;
        this.dnsConfig = dnsConfig;
        this.nameResolver = nameResolver;
        this.interceptor = interceptor;
        this.tempTag = tempTag;
        this.tempPathSuffix = tempPathSuffix;
        this.appendFile = appendFile;
    }

    /**
     * Gives this request to HttpRequestBuilder's constructor; what the builder keeps from it is
     * decided there.
     */
    public HttpRequestBuilder toBuilder() {
        return new HttpRequestBuilder(this);
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getUrl() {
        return uri.toUrl();
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public InetAddress getAddress() {
        return address;
    }

    @Override
    public String getSubId() {
        return null;
    }

    @Override
    public boolean isIpConnect() {
        return false;
    }

    @Override
    public String getMethod() {
        return method;
    }

    @Override
    public HttpHeaders getHeaders() {
        return headers;
    }

    @Override
    public byte[] getBody() {
        return body;
    }

    @Override
    public NameResolver<InetAddress> getNameResolver() {
        return nameResolver;
    }

    @Override
    public int getConnectTimeout() {
        return connectTimeout;
    }

    @Override
    public int getRequestTimeout() {
        return requestTimeout;
    }
}
