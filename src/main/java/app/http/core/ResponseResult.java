/*
 * Base type of a finished response; its nested ResponseBuffer is a mutable holder whose build
 * turns what it holds into a FullResponse.
 */
package app.http.core;

import io.netty.handler.codec.http.HttpHeaders;

import app.http.core.transport.FullResponse;
import app.http.core.transport.ResponseStatus;

import java.util.ArrayList;
import java.util.List;

/**
 * The result of a send; ResponseBuffer collects one while it arrives.
 */
public abstract class ResponseResult {

    public static class ResponseBuffer {
        public ResponseStatus status;
        public HttpHeaders headers;
        public final List<ResponseChunk> bodyParts = new ArrayList<>();

        /** The collected response, or null while no status has arrived. */
        public ResponseResult build() {
            // The parts list is copied, so parts added after build do not show in the built
            // response; headers may still be null.
            return status == null ? null : new FullResponse(status, headers, new ArrayList<>(bodyParts));
        }
    }
}
