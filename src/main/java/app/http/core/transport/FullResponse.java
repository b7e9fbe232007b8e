/*
 * Holds one received response and joins its body parts into text on demand.
 */
package app.http.core.transport;

import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpUtil;

import app.http.core.ResponseChunk;
import app.http.core.ResponseResult;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * A whole received response: its status, headers and body parts.
 */
public class FullResponse extends ResponseResult {

    public final ResponseStatus status;
    private final HttpHeaders headers;
    private final List<ResponseChunk> bodyParts;

    public FullResponse(ResponseStatus status, HttpHeaders headers, List<ResponseChunk> bodyParts) {
        this.status = status;
        this.headers = headers;
        this.bodyParts = bodyParts;
    }

    /** The body parts joined, decoded with the Content-Type charset (UTF-8 when it names none). */
    public String getBody() {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (ResponseChunk part : bodyParts) {
            // Every part must be a ResponseBodyChunk; any other ResponseChunk makes this cast
            // throw ClassCastException.
            byte[] bytes = ((ResponseBodyChunk) part).bytes;
            body.write(bytes, 0, bytes.length);
        }
        // Null headers or a missing Content-Type fall back to UTF-8.
        String contentType = headers == null ? null : headers.get(HttpHeaderNames.CONTENT_TYPE);
        // For example, Content-Type text/plain; charset=ISO-8859-1 decodes the joined bytes as
        // ISO-8859-1; Netty's getCharset also falls back to UTF-8 when the named charset is not
        // supported.
        return new String(body.toByteArray(), HttpUtil.getCharset(contentType, StandardCharsets.UTF_8));
    }
}
