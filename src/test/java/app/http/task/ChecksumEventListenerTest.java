/*
 * Drives `ChecksumEventListener` over the real `NettyHttpClient` against `LocalServer` and reads
 * back the analytics lines it causes. The first test sends a rebuilt `ChecksumFileRequest` to a
 * live server and checks the trace stages, a single `gw_con` and no `gw_con_result`. It then
 * checks that a rebuilt `DownloadRequest` takes a fixed address and ip-connect flag while the
 * original keeps its own. The second test makes the connect fail, checks the three failure
 * reports, and then calls the TLS hook by hand.
 */
package app.http.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.transsion.http2.Request;
import com.transsion.http2.uri.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.TestSupport;
import app.TestSupport.LocalServer;
import app.gateway.report.GatewayReporter;
import app.http.core.transport.client.NettyHttpClient;

import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ChecksumEventListenerTest {

    private static final NettyHttpClient CLIENT = new NettyHttpClient();

    private static ChecksumFileRequest checksum(String url) {
        // The request is named "a.zip"; the test expects the temp and checksum paths to be that
        // name with ".tmp" and ".checksum.json" added.
        return new ChecksumFileRequest("GET", new Uri(url), null, false, null, null, null, null, null, null, null, null, null, null,
                null, null, null, null, 5000, 10000, 0, null, null, null, null, true, "a.zip", null, true, "tag");
    }

    /** A rebuilt checksum request goes out and each stage is reported marked " checksum". */
    @Test
    public void rebuiltChecksumRequestReportsEachStageMarked() throws Exception {
        LocalServer server = new LocalServer();
        ChecksumFileRequest request = checksum(server.url("/ok"));
        assertEquals("a.zip.tmp", request.getTempPath());
        assertEquals("a.zip.checksum.json", request.getChecksumPath());
        assertTrue(request.isVerified());
        // The listener is given the rebuilt request, so its reports must still be marked checksum
        // after `toBuilder().build()`.
        Request built = request.toBuilder().build();
        // Blocking up to 20 seconds on the send means every report has been logged before any is
        // read.
        CLIENT.send(built, new ChecksumEventListener(built, new GatewayReporter(built)), null).get(20, TimeUnit.SECONDS);
        server.stop();
        List<String> traces = TestSupport.reports("gw_trace");
        // Each stage must appear, in any order, in a trace line that also contains "checksum".
        for (String type : new String[]{"11-Host2IP", "12-Host2IP-S", "14-Connect", "15-Connect-S", "17-req-send"}) {
            assertTrue(type, traces.stream().anyMatch(line -> line.endsWith("type=" + type) && line.contains("checksum")));
        }
        // A completed plain-HTTP send logs `gw_con` once and no `gw_con_result`; the next test
        // shows that `gw_con_result` comes from a failure or a TLS handshake.
        assertEquals(1, TestSupport.reports("gw_con 5778").size());
        assertTrue(TestSupport.reports("gw_con_result").isEmpty());

        DownloadRequest download = TestSupport.download(server.url("/ok"), null);
        TaskRequestBuilder builder = download.toBuilder();
        // The address and flag set on the builder must appear only in the rebuilt request: the URL
        // is shared, while `download` keeps a null address and false.
        builder.setAddress(InetAddress.getByName("127.0.0.1"));
        builder.setIsIpConnect(true);
        Request rebuilt = builder.build();
        assertEquals(download.getUrl(), rebuilt.getUrl());
        assertTrue(rebuilt.isIpConnect());
        assertNull(download.getAddress());
        assertFalse(download.isIpConnect());
    }

    /** A failure goes to three reports; a TLS handshake reports the connect result. */
    @Test
    public void failureIsReportedThreeWaysAndTlsSuccessAsConnectResult() throws Exception {
        LocalServer server = new LocalServer();
        ChecksumFileRequest request = checksum("http://127.0.0.2:" + server.port() + "/ok");
        final CountDownLatch failed = new CountDownLatch(1);
        // The subclass only adds a latch after the real `onFailure`, so the test waits until all
        // of its reports are written.
        ChecksumEventListener listener = new ChecksumEventListener(request, new GatewayReporter(request)) {
            @Override
            public void onFailure(Throwable t) {
                super.onFailure(t);
                failed.countDown();
            }
        };
        CLIENT.send(request, listener, null);
        assertTrue(failed.await(20, TimeUnit.SECONDS));
        server.stop();
        assertTrue(TestSupport.reports("gw_trace").stream().anyMatch(line -> line.endsWith("type=05-DlSumResult")));
        assertEquals(1, TestSupport.reports("gw_md5").size());
        // The refusal message becomes the result of `gw_con_result`.
        assertTrue(TestSupport.reports("gw_con_result").get(0).contains("result=Connection refused"));

        // Called directly with null, outside any connection, the hook still logs a second
        // `gw_con_result` with result=success.
        listener.onTlsHandshakeSuccess(null);
        assertTrue(TestSupport.reports("gw_con_result").get(1).contains("result=success"));
    }
}
