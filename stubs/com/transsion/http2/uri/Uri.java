package com.transsion.http2.uri;

import java.net.URI;

/**
 * Stand-in for the http2 client library's Uri, made from a URL string.
 */
public class Uri {

    private final URI uri;

    public Uri(String url) {
        this.uri = URI.create(url);
    }

    public String getScheme() {
        return uri.getScheme();
    }

    public String getHost() {
        return uri.getHost();
    }

    /** The given port, else the scheme's default. */
    public int getPort() {
        if (uri.getPort() != -1) {
            return uri.getPort();
        }
        return "https".equalsIgnoreCase(getScheme()) ? 443 : 80;
    }

    public String getPath() {
        return uri.getRawPath();
    }

    /** The request target: the path ("/" when empty) with its query. */
    public String getPathWithQuery() {
        String path = getPath() == null || getPath().isEmpty() ? "/" : getPath();
        return uri.getRawQuery() == null ? path : path + "?" + uri.getRawQuery();
    }

    public String toUrl() {
        return uri.toString();
    }
}
