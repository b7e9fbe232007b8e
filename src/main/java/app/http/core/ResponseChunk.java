package app.http.core;

/**
 * One received part of a response body.
 */
public interface ResponseChunk {
}
