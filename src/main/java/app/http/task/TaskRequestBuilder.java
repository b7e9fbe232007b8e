/*
 * Passes the request straight to HttpRequestBuilder's constructor and adds no state or behaviour
 * of its own.
 */
package app.http.task;

import com.transsion.http2.request.HttpRequestBuilder;

import app.http.core.BaseHttpRequest;

/**
 * The builder that DownloadRequest and ChecksumFileRequest hand out, started from that request.
 */
public class TaskRequestBuilder extends HttpRequestBuilder {

    public TaskRequestBuilder(BaseHttpRequest request) {
        super(request);
    }
}
