package com.transsion.http2.request;

import com.transsion.http2.uri.Uri;

import java.net.InetAddress;

/**
 * Stand-in for the http2 client library's request builder base: the uri being requested and the
 * address choice that IP selection sets.
 */
public abstract class RequestBuilderBase {

    public Uri uri;
    protected InetAddress address;
    protected String subId;
    protected boolean isIpConnect;

    public void setAddress(InetAddress address) {
        this.address = address;
    }

    public void setSubIb(String subId) {
        this.subId = subId;
    }

    public void setIsIpConnect(boolean isIpConnect) {
        this.isIpConnect = isIpConnect;
    }
}
