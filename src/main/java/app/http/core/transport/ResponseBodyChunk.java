/*
 * Wraps the bytes of one body part; FullResponse.getBody casts parts to this type to read them.
 */
package app.http.core.transport;

import app.http.core.ResponseChunk;

/**
 * One received chunk of a response body.
 */
public class ResponseBodyChunk implements ResponseChunk {

    public final byte[] bytes;

    public ResponseBodyChunk(byte[] bytes) {
        this.bytes = bytes;
    }
}
