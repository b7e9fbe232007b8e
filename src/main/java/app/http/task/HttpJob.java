/*
 * Runs one download request on the Netty client, preferring a known good IP and falling back once
 * to host resolution. run marks the job as running and calls execute. execute asks applyBestIp to
 * pin the request to a well-scored IP, or to plain resolution, then reports which path was taken
 * and sends. The send's future is kept in pendingResult so that cancel can stop it. The inner
 * listener collects status, headers and body into a buffer and updates per-IP history and scores.
 * On error it calls execute again until a fallback attempt has also failed, and only then tells
 * the HttpCallback.
 */
package app.http.task;

import android.text.TextUtils;

import com.transsion.http2.Request;
import com.transsion.http2.impl.HttpCallback;
import com.transsion.http2.request.HttpRequestBuilder;
import com.transsion.http2.util.StringUtils;
import com.transsion.http2.util.Utils;

import io.netty.handler.codec.http.HttpHeaders;

import app.http.core.AsyncResult;
import app.http.core.ResponseChunk;
import app.http.core.ResponseResult;
import app.gateway.report.GatewayReporter;
import app.http.core.stats.HostRecord;
import app.http.core.stats.HostStatsManager;
import app.http.core.stats.IpCandidate;
import app.http.core.transport.FullResponse;
import app.http.core.transport.ResponseBodyChunk;
import app.http.core.transport.ResponseStatus;
import app.http.core.transport.client.NettyHttpClient;

import java.io.IOException;

/**
 * HTTP 请求任务 job
 */
public class HttpJob extends IpSelectingTask {

    public final NettyHttpClient client;
    public final DownloadRequest request;
    public final HttpCallback callback;
    public final GatewayReporter reporter;

    /**
     * run sets this to 1 and nothing here clears it; cancel interrupts only when it is 1.
     */
    private volatile int isRunning = 0;
    /**
     * Debug logging switch, taken from the request's isResumable in the constructor.
     */
    public boolean debug = false;

    /**
     * Future of the current attempt; each execute replaces it, so cancel reaches only the latest
     * attempt.
     */
    public AsyncResult<ResponseResult> pendingResult;

    public HttpJob(NettyHttpClient client, DownloadRequest baseHttpRequest, HttpCallback httpCallback) {
        this.client = client;
        this.request = baseHttpRequest;
        this.debug = baseHttpRequest.isResumable();
        this.callback = httpCallback;
        this.reporter = new GatewayReporter(request);
    }

    @Override
    public void run() {
        if (debug) {
            Utils.LOG.d("http job start");
        }
        isRunning = 1;
        execute();
    }

    @Override
    public void onComplete() {

    }

    @Override
    public void cancel(boolean mayInterruptIfRunning, boolean notifyCancelled) {

        if (debug) {
            Utils.LOG.d("cancel resumable = " + mayInterruptIfRunning);
        }

        // Interrupt only when run has started, a send has happened and its result is not done;
        // otherwise cancel goes straight to the notification step.
        boolean shouldInterrupt = isRunning == 1
                && pendingResult != null
                && !pendingResult.isDone(); // only attempt if work isn't already kind-of done

        if (shouldInterrupt) {
            pendingResult.cancel(true);
        }

        // Notify listener of user cancel
        if (callback != null && notifyCancelled) {
            // Code 0 with the message "manual cancel!" marks a user cancel; cancelNow suppresses
            // it by passing notifyCancelled as false.
            callback.onFailure(0, request.uri.toUrl(), "manual cancel!");
        }
    }

    @Override
    public boolean isResumable() {
        // Always false for this job, whatever the request's own resumable flag says.
        return false;
    }

    /**
     * Cancel the {@code Job} immediately without notification
     */
    @Override
    public void cancelNow() {
        cancel(false, false);
    }

    /**
     * 执行http请求
     */
    public final boolean execute() {

        Utils.LOG.d("httpHandle ");
        // Each call builds from the stored DownloadRequest; applyBestIp then sets the address, sub
        // id and IP-connect flag on the builder.
        HttpRequestBuilder httpRequestBuilder = new HttpRequestBuilder(request);

        // 选优
        applyBestIp(httpRequestBuilder);

        // 1、build request
        Request request = httpRequestBuilder.build();

        try {
            // With a pinned IP the report carries its text form; on the fallback path the address
            // is null and an empty string is reported. Exceptions from reporting are only logged,
            // so the send still happens.
            if (request.getAddress() != null && !TextUtils.isEmpty(request.getAddress().getHostAddress())) {
                reporter.reportConnectDetail(request.getAddress().getHostAddress(), request.getSubId(), request.isIpConnect());
            } else {
                reporter.reportConnectDetail("", request.getSubId(), request.isIpConnect());
            }
        } catch (Exception e) {
            Utils.LOG.e(e);
        }

        // 2、do request
        pendingResult = client.send(request, new ResolutionHttpListener(request, reporter, hostRecord), null);

        // Always returns true; results and failures arrive through the listener, not through this
        // value.
        return true;
    }


    /**
     * Per-attempt listener: each execute creates a new one with an empty buffer. Its hostRecord
     * field, set by the superclass, shadows the job's field, so the stats below go to the
     * manager's record. fallbackRecord is the job's record from applyBestIp.
     */
    private class ResolutionHttpListener extends NetworkEventListener {

        private final Request request;
        private final ResponseResult.ResponseBuffer buffer = new ResponseResult.ResponseBuffer();

        public ResolutionHttpListener(Request request, GatewayReporter reporter, HostRecord hostRecord) {
            super(request, reporter, hostRecord);
            this.request = request;
        }


        @Override
        public ListenerAction onStatusReceived(ResponseStatus responseStatus) throws Exception {

            // The status is stored before the check, so onError can still read the failing code
            // from the buffer.
            buffer.status = responseStatus;

            int resultCode = responseStatus.code();
            // Only 200 and 206 (partial content) are accepted; for example, a 404 becomes an
            // IOException with the message "Not Found 404".
            if ((resultCode != 200) && (resultCode != 206)) {
                throw new IOException(responseStatus.response.status().reasonPhrase() + " " + resultCode);
            }
            return ListenerAction.CONTINUE;
        }

        @Override
        public ListenerAction onHeadersReceived(HttpHeaders httpHeaders) throws Exception {
            if (debug) {
                Utils.LOG.d("onHeadersReceived " + httpHeaders.toString());
            }
            if (buffer.headers != null) {
                // Netty's HttpHeaders.add copies the new entries into the existing object and
                // returns it, so later header blocks accumulate instead of replacing earlier ones.
                httpHeaders = buffer.headers.add(httpHeaders);
            }
            buffer.headers = httpHeaders;
            return ListenerAction.CONTINUE;
        }

        @Override
        public ListenerAction onBodyPartReceived(ResponseChunk responseChunk) throws Exception {
            ResponseBodyChunk bodyPart = (ResponseBodyChunk) responseChunk;
            // The chunk is decoded with the platform default charset only for the log line; the
            // stored chunk keeps its raw bytes.
            String content = new String(bodyPart.bytes);

            Utils.LOG.d("onBodyPartReceived " + content);
            // Empty chunks are dropped, so the buffer holds only chunks that carry data.
            if (bodyPart.bytes.length > 0) {
                buffer.bodyParts.add(responseChunk);
            }
            return ListenerAction.CONTINUE;
        }

        @Override
        public ListenerAction onTrailingHeadersReceived(HttpHeaders httpHeaders) {
            if (debug) {
                Utils.LOG.d("onTrailingHeadersReceived " + httpHeaders.toString());
            }
            if (buffer.headers != null) {
                httpHeaders = buffer.headers.add(httpHeaders);
            }
            buffer.headers = httpHeaders;
            return ListenerAction.CONTINUE;
        }

        @Override
        public void onError(Throwable t) {

            Utils.LOG.e(StringUtils.stackTrace2String(t));
            // The code stays -1 when the buffer's build returns null.
            int code = -1;
            ResponseResult complete = buffer.build();
            if (complete != null) {
                code = ((FullResponse) complete).status.code();
            }

            IpCandidate ipCandidate = hostRecord.findCandidate(connectedIp);
            if (ipCandidate != null) {
                // Increments failCount, restarting at 0 if int overflow would make it negative.
                ipCandidate.failCount = ipCandidate.failCount + 1 < 0 ? 0 : ipCandidate.failCount + 1;
                // history holds outcomes with the newest in bit 0. Shifting left, dropping bit 64
                // and clearing bit 0 records a failure while keeping the last 64 results that
                // applyBestIp counts.
                ipCandidate.history = ipCandidate.history.shiftLeft(1).clearBit(64).clearBit(0);

            }

            if (fallbackRecord != null) {
                IpCandidate ipCandidateFb = fallbackRecord.findCandidate(connectedIp);
                if (ipCandidateFb != null) {
                    // Lowering the job's own score by 0.6 keeps a failed IP from being picked
                    // again: a top score of 1.0 drops to 0.4, below applyBestIp's 0.5 threshold.
                    ipCandidateFb.score = ipCandidateFb.score - 0.6;
                }
            }

            HostStatsManager.getInstance().recordResult(false);

            reporter.reportConnectDetailResult(t.getMessage(), request.getSubId(), request.isIpConnect());

            // Until the fallback attempt has run, execute is called again; it either picks another
            // candidate scoring above 0.5 or switches to host resolution and sets fallbackUsed.
            // The callback hears only of a failed fallback attempt, and the reason prefers the
            // cause's text over the throwable's own.
            if (fallbackUsed) {
                if (callback != null) {
                    callback.onFailure(code, HttpJob.this.request.uri.toUrl(), t.getCause() == null ? t.toString() : t.getCause().toString());
                }
            } else {
                execute();
            }
        }

        @Override
        public Object onCompleted() throws Exception {

            ResponseResult complete = buffer.build();
            IpCandidate ipCandidate = hostRecord.findCandidate(connectedIp);
            if (ipCandidate != null) {
                // Pre-increment followed by an overflow guard: if the count wraps to a negative
                // value, it restarts at 0.
                ipCandidate.successCount = ++ipCandidate.successCount < 0 ? 0 : ipCandidate.successCount;
                // Same 64-result window as in onError, but bit 0 is set to record a success.
                ipCandidate.history = ipCandidate.history.shiftLeft(1).clearBit(64).setBit(0);
            }

            if (fallbackRecord != null) {
                IpCandidate ipCandidateFb = fallbackRecord.findCandidate(connectedIp);
                if (ipCandidateFb != null) {
                    // Mirror of onError: adds 0.6 on the job's record for this IP.
                    ipCandidateFb.score = ipCandidateFb.score + 0.6;
                }
            }

            reporter.reportConnectDetailResult("success", request.getSubId(), request.isIpConnect());
            HostStatsManager.getInstance().recordResult(true);

            if (callback != null) {
                FullResponse result = (FullResponse) complete;
                // The URL passed is the original DownloadRequest's, not the built request's, which
                // may target a pinned IP.
                callback.onSuccess(result.status.code(), HttpJob.this.request.uri.toUrl(), result.getBody());
            }
            return buffer.build();
        }


    }

}
