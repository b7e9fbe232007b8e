package com.transsion.http2;

import com.transsion.http2.uri.Uri;

import io.netty.handler.codec.http.HttpHeaders;
import io.netty.resolver.NameResolver;

import java.net.InetAddress;

/**
 * Stand-in for the http2 client library's request: what the reporters and listeners read, and
 * what the Netty client needs to send it.
 */
public interface Request {

    String getId();

    String getUrl();

    Uri getUri();

    /** The fixed address to connect to, or null to resolve the host. */
    InetAddress getAddress();

    String getSubId();

    boolean isIpConnect();

    String getMethod();

    HttpHeaders getHeaders();

    byte[] getBody();

    /** Null for the client's default resolver. */
    NameResolver<InetAddress> getNameResolver();

    int getConnectTimeout();

    int getRequestTimeout();
}
