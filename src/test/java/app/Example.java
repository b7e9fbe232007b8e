/*
 * Runs one GET download of the url system property through HttpJob on a new NettyHttpClient, and
 * waits on a latch that either callback counts down. It then prints every log entry Robolectric
 * captured under AthenaCust's tag, so the reported events can be read after the run.
 */
package app;

import static org.junit.Assert.assertTrue;

import com.transsion.athenacust.AthenaCust;
import com.transsion.http2.impl.HttpCallback;
import com.transsion.http2.uri.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import app.http.core.transport.client.NettyHttpClient;
import app.http.task.DownloadRequest;
import app.http.task.HttpJob;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Runs one download job as a caller does, with Robolectric standing in for the Android host:
 * mvn -q test -Dtest=Example -Durl=http://127.0.0.1:8000/README.md
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void download() throws InterruptedException {
        // Without -Durl the request goes to a local server on port 8000.
        String url = System.getProperty("url", "http://127.0.0.1:8000/");
        DownloadRequest request = new DownloadRequest("GET", new Uri(url), null, false, null, null, null, null, null, null, null, null,
                null, null, null, null, null, null, 5000, 10000, 0, null, null, null, null, null, false, null, null, false);
        // Counted down by both onSuccess and onFailure, so the wait ends on either outcome.
        final CountDownLatch done = new CountDownLatch(1);
        HttpJob job = new HttpJob(new NettyHttpClient(), request, new HttpCallback() {
            @Override
            public void onSuccess(int code, String url, String body) {
                System.out.println("success " + code + " " + url + "\n" + body);
                done.countDown();
            }

            @Override
            public void onFailure(int code, String url, String message) {
                System.out.println("failure " + code + " " + url + " " + message);
                done.countDown();
            }
        });
        job.run();
        // await returns false after 30 seconds without a callback, which fails the test with this
        // message.
        assertTrue("no callback within 30 s", done.await(30, TimeUnit.SECONDS));
        // ShadowLog keeps the Log calls made during the test, so the reports can be read here.
        for (ShadowLog.LogItem report : ShadowLog.getLogsForTag(AthenaCust.TAG)) {
            System.out.println("reported: " + report.msg);
        }
    }
}
