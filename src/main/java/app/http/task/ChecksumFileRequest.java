/*
 * Request for a file download that is checked against a checksum. On top of the base HTTP request
 * it carries the checksum switch, the target file path, a cache key and a verified flag. It
 * derives the names of the temporary file and the checksum file from that path. toBuilder hands it
 * to a TaskRequestBuilder.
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

public class ChecksumFileRequest extends BaseHttpRequest {

    public final boolean checksumEnabled;
    public final String fileName;
    public final Object cacheKey;
    public final boolean verified;

    public ChecksumFileRequest(String method, Uri uri, String userAgent, boolean followRedirect, InetAddress address, InetAddress localAddress, HttpHeaders headers, byte[] body, List<byte[]> bodyParts, String contentType, ByteBuffer byteBufferBody, InputStream streamBody, RequestOptions options, List<RequestModifier> modifiers, List<ExtraHeader> extraHeaders, String remark, File fileBody, Boolean stream, int connectTimeout, int requestTimeout, long rangeOffset, Charset charset, DnsConfig dnsConfig, NameResolver<InetAddress> nameResolver, Interceptor interceptor, boolean enableChecksum, String downloadPath, Object cacheKey, boolean verified, String tag) {
        // The tag fills the base request's tag slot, with an empty temp path suffix and appendFile
        // passed as false.
        super(method, uri, userAgent, followRedirect, address, localAddress, headers, body, bodyParts, contentType, byteBufferBody, streamBody, options, modifiers, extraHeaders, remark, fileBody, stream, connectTimeout, requestTimeout, rangeOffset, charset, dnsConfig, nameResolver, interceptor, tag, "", false);
        this.checksumEnabled = enableChecksum;
        // The download path is stored as fileName, and both derived paths below are built from it.
        this.fileName = downloadPath;
        this.cacheKey = cacheKey;
        this.verified = verified;
    }

    public String getTempPath() {
        // Example: a path of /sdcard/a.zip gives /sdcard/a.zip.tmp, and a null path gives
        // "null.tmp" through string concatenation.
        return fileName + ".tmp";
    }

    public String getChecksumPath() {
        // For the same path this gives /sdcard/a.zip.checksum.json.
        return fileName + ".checksum.json";
    }

    @Override
    public TaskRequestBuilder toBuilder() {
        return new TaskRequestBuilder(this);
    }

    public boolean isVerified() {
        return verified;
    }

}
