/*
 * Ends a send exactly once and cleans up after it. fail and cancel both go through
 * completeExceptionally, so only the first of them closes the channel the client stored in channel
 * and tells the listener; a later or racing call returns false and has no effect.
 */
package app.http.core;

import io.netty.channel.Channel;

import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;

/**
 * The result of one NettyHttpClient send. It completes with the listener's onCompleted value, or
 * fails once: the first failure closes the send's channel and reaches the listener's onFailure.
 */
public class AsyncResult<T> extends CompletableFuture<T> {

    private final HttpListener<T> listener;
    /** The channel the send uses, once it has one. */
    public volatile Channel channel;

    public AsyncResult(HttpListener<T> listener) {
        this.listener = listener;
    }

    /** Returns false when the result was already done, and then does nothing. */
    public boolean fail(Throwable cause) {
        if (!completeExceptionally(cause)) {
            return false;
        }
        // Read once from the volatile field so the null check and the close see the same channel.
        Channel current = channel;
        if (current != null) {
            current.close();
        }
        listener.onFailure(cause);
        return true;
    }

    /** Cancels a send that is not done: its channel is closed and its listener told. */
    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        return fail(new CancellationException("cancelled"));
    }
}
