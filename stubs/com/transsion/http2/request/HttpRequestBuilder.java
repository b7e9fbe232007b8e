package com.transsion.http2.request;

import com.transsion.http2.Request;
import com.transsion.http2.uri.Uri;

import io.netty.handler.codec.http.HttpHeaders;
import io.netty.resolver.NameResolver;

import java.net.InetAddress;

/**
 * Stand-in for the http2 client library's request builder. It starts from a prototype request;
 * build() gives a new request that answers as the prototype except for the address, sub id and
 * ip-connect flag set here. The prototype is left unchanged.
 */
public class HttpRequestBuilder extends RequestBuilderBase {

    private final Request prototype;

    public HttpRequestBuilder(Request prototype) {
        this.prototype = prototype;
        this.uri = prototype.getUri();
        this.address = prototype.getAddress();
        this.subId = prototype.getSubId();
        this.isIpConnect = prototype.isIpConnect();
    }

    public Request build() {
        final InetAddress address = this.address;
        final String subId = this.subId;
        final boolean isIpConnect = this.isIpConnect;
        return new Request() {
            public String getId() {
                return prototype.getId();
            }

            public String getUrl() {
                return prototype.getUrl();
            }

            public Uri getUri() {
                return prototype.getUri();
            }

            public InetAddress getAddress() {
                return address;
            }

            public String getSubId() {
                return subId;
            }

            public boolean isIpConnect() {
                return isIpConnect;
            }

            public String getMethod() {
                return prototype.getMethod();
            }

            public HttpHeaders getHeaders() {
                return prototype.getHeaders();
            }

            public byte[] getBody() {
                return prototype.getBody();
            }

            public NameResolver<InetAddress> getNameResolver() {
                return prototype.getNameResolver();
            }

            public int getConnectTimeout() {
                return prototype.getConnectTimeout();
            }

            public int getRequestTimeout() {
                return prototype.getRequestTimeout();
            }
        };
    }
}
