/*
 * Plain download request that adds a caller payload and a resumable flag to the base HTTP request.
 * The temp tag, temp path suffix and append-file switch go straight to the base constructor.
 * HttpJob reads isResumable to set its debug logging switch.
 */
package app.http.task;

import com.transsion.http2.Interceptor;
import com.transsion.http2.uri.Uri;

import io.netty.handler.codec.http.HttpHeaders;
import io.netty.resolver.NameResolver;

import app.http.core.BaseHttpRequest;
import app.http.core.RequestModifier;
import app.http.core.dns.DnsConfig;
import app.http.core.task.params.headers.ExtraHeader;
import app.http.core.task.params.options.RequestOptions;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.List;

public class DownloadRequest extends BaseHttpRequest {

    /**
     * Unlike the fields of ChecksumFileRequest, this field is mutable; the constructor sets it
     * from its argument.
     */
    public boolean resumable;
    public Object payload;

    public DownloadRequest(String method, Uri requestUrl, String userAgent, boolean followRedirect, InetAddress address, InetAddress localAddress,
                           HttpHeaders headers, byte[] body, List<byte[]> bodyParts, String contentType, ByteBuffer byteBufferBody, InputStream streamBody,
                           RequestOptions options, List<RequestModifier> modifiers, List<ExtraHeader> extraHeaders, String remark, File fileBody, Boolean stream, int connectTimeout, int requestTimeout, long rangeOffset, Charset charset, DnsConfig dnsConfig, NameResolver<InetAddress> nameResolver, Interceptor interceptor,
                           Object payload, boolean resumable, String tempTag, String tempPathSuffix, boolean appendFile) {
        super(method, requestUrl, userAgent, followRedirect, address, localAddress, headers, body, bodyParts, contentType,
                byteBufferBody, streamBody, options, modifiers, extraHeaders, remark, fileBody, stream, connectTimeout, requestTimeout, rangeOffset, charset, dnsConfig, nameResolver, interceptor, tempTag, tempPathSuffix, appendFile);

        // This class stores the payload but never reads it.
        this.payload = payload;
        this.resumable = resumable;
    }

    public boolean isResumable() {
        return resumable;
    }

    @Override
    public TaskRequestBuilder toBuilder() {
        // Returns a TaskRequestBuilder seeded from this request.
        return new TaskRequestBuilder(this);
    }
}
