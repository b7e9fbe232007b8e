package app.http.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import io.netty.resolver.NameResolver;
import io.netty.resolver.SimpleNameResolver;
import io.netty.util.concurrent.ImmediateEventExecutor;
import io.netty.util.concurrent.Promise;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.TestSupport;
import app.TestSupport.LocalServer;
import app.TestSupport.Outcome;
import app.http.core.stats.HostRecord;
import app.http.core.stats.HostStatsManager;
import app.http.core.stats.IpCandidate;
import app.http.core.transport.client.NettyHttpClient;

import java.math.BigInteger;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class HttpJobTest {

    private static final NettyHttpClient CLIENT = new NettyHttpClient();
    private LocalServer server;

    @Before
    public void setUp() throws Exception {
        // The singleton outlives each test, so candidates seeded or learned earlier would change
        // which IP is chosen.
        HostStatsManager.getInstance().records.clear();
        server = new LocalServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static BigInteger ones(int count) {
        // The low `count` bits are set: `ones(3)` is 7 (binary 111), and `ones(0)` is zero.
        return BigInteger.ONE.shiftLeft(count).subtract(BigInteger.ONE);
    }

    /** Lists ip for host 127.0.0.1 with that many successes in its history. */
    private IpCandidate seed(String ip, int successes) {
        IpCandidate candidate = new IpCandidate(ip, server.port());
        candidate.history = ones(successes);
        HostStatsManager.getInstance().getRecord("127.0.0.1").candidates.add(candidate);
        return candidate;
    }

    private static NameResolver<InetAddress> resolvingTo(final InetAddress... addresses) {
        return new SimpleNameResolver<InetAddress>(ImmediateEventExecutor.INSTANCE) {
            @Override
            protected void doResolve(String host, Promise<InetAddress> promise) {
                // Answers at once on the calling thread; the list form returns every address,
                // duplicates and IPv6 included.
                promise.setSuccess(addresses[0]);
            }

            @Override
            protected void doResolveAll(String host, Promise<List<InetAddress>> promise) {
                promise.setSuccess(Arrays.asList(addresses));
            }
        };
    }

    /** Run twice: the body comes back, the resolved IPv4 address is listed once, the idle channel is reused. */
    @Test
    public void downloadCallsBackAndRecordsTheSuccess() throws Exception {
        InetAddress local = InetAddress.getByName("127.0.0.1");
        String url = "http://gateway.test:" + server.port() + "/ok";
        for (int run = 0; run < 2; run++) {
            Outcome outcome = new Outcome();
            HttpJob job = new HttpJob(CLIENT, TestSupport.download(url, resolvingTo(local, local, InetAddress.getByName("::1"))), outcome);
            job.run();
            assertEquals("success 200 " + url + " hello", outcome.await());
            // Waiting for `pendingResult` as well as the callback makes sure the first run's
            // channel is back in the pool before the second run looks for it.
            job.pendingResult.get(20, TimeUnit.SECONDS); // the channel is back in the pool
        }
        HostRecord record = HostStatsManager.getInstance().getRecord("gateway.test");
        assertEquals(1, record.candidates.size());
        assertEquals("127.0.0.1", record.candidates.get(0).ip);
        // The second run takes the idle channel and dials nothing, so only the first is counted.
        assertEquals(1, record.candidates.get(0).successCount);
        // A single success bit: the newly learned IP starts with an empty history, and the pooled
        // second run adds nothing.
        assertEquals(BigInteger.ONE, record.candidates.get(0).history);
        // A single 14-Connect trace across both runs confirms that the second run dialled nothing.
        assertEquals(1, TestSupport.reports("gw_trace 5778 id=").stream().filter(line -> line.endsWith("type=14-Connect")).count());
        assertTrue(TestSupport.reports("gw_con_detail_result").get(1).contains("result=success"));
    }

    /** The best IP is dialled directly; its 404 lowers it and the one retry without a fixed address fails too. */
    @Test
    public void failedStatusLowersTheIpAndRetriesOnceWithoutFixedAddress() throws Exception {
        IpCandidate candidate = seed("127.0.0.1", 64);
        Outcome outcome = new Outcome();
        HttpJob job = new HttpJob(CLIENT, TestSupport.download(server.url("/missing"), null), outcome);
        job.run();
        assertEquals("failure 404 " + server.url("/missing") + " java.io.IOException: Not Found 404", outcome.await());
        // Two requests: the direct-IP try and the single retry without a fixed address, which
        // reaches the same server by name and is charged to the same candidate.
        assertEquals(2, server.requests.get());
        assertEquals(2, candidate.failCount);
        // Worked example: two failures shift two zero bits in at the bottom (`ones(64) << 2`), and
        // the two bits pushed past bit 63 are cleared, so the window stays 64 bits wide: 62 ones
        // followed by 00.
        assertEquals(ones(64).shiftLeft(2).clearBit(64).clearBit(65), candidate.history);
        // Read against the job's own record: a score of 1.0 lowered by 0.6 per failure, 1.0 - 0.6
        // - 0.6 = -0.2.
        assertEquals(1.0 - 0.6 - 0.6, job.hostRecord.findCandidate("127.0.0.1").score, 1e-9);
        List<String> details = TestSupport.reports("gw_con_detail ");
        assertTrue(details.get(0).contains("ip=127.0.0.1 is_ipconnect=true"));
        // The retry logs an empty ip and `is_ipconnect=false`, so it went through name resolution
        // rather than a fixed address.
        assertTrue(details.get(1).contains("ip= is_ipconnect=false"));
    }

    /** A refused connect to the best IP falls back to DNS, which succeeds and raises the address dialled. */
    @Test
    public void refusedIpConnectFallsBackToDns() throws Exception {
        seed("127.0.0.2", 64);
        seed("127.0.0.1", 0);
        Outcome outcome = new Outcome();
        HttpJob job = new HttpJob(CLIENT, TestSupport.download(server.url("/ok"), null), outcome);
        job.run();
        assertEquals("success 200 " + server.url("/ok") + " hello", outcome.await());
        // The refused address gets exactly one failure, seen in the shared record.
        assertEquals(1, HostStatsManager.getInstance().getRecord("127.0.0.1").findCandidate("127.0.0.2").failCount);
        assertEquals(0.6, job.hostRecord.findCandidate("127.0.0.1").score, 1e-9);
        List<String> details = TestSupport.reports("gw_con_detail ");
        assertTrue(details.get(0).contains("ip=127.0.0.2 is_ipconnect=true"));
        assertTrue(details.get(1).contains("ip= is_ipconnect=false"));
    }

    /** A cancel reports "manual cancel!" with code 0; cancelNow calls nobody back; neither counts a failure. */
    @Test
    public void cancelInterruptsThePendingSend() throws Exception {
        // `failCount` is not reset by `records.clear()`, so the test compares against its value at
        // the start rather than against zero.
        int failures = HostStatsManager.getInstance().failCount.get();
        Outcome outcome = new Outcome();
        HttpJob job = new HttpJob(CLIENT, TestSupport.download(server.url("/slow"), null), outcome);
        job.run();
        // Cancels only once the request is parked inside `/slow`, so the cancel hits a send in
        // flight.
        assertTrue(server.arrived.await(20, TimeUnit.SECONDS));
        job.cancel(true, true);
        assertTrue(job.pendingResult.isCancelled());
        // Exactly one callback: failure with code 0 and "manual cancel!".
        assertEquals(Collections.singletonList("failure 0 " + server.url("/slow") + " manual cancel!"), outcome.calls);

        Outcome quiet = new Outcome();
        HttpJob other = new HttpJob(CLIENT, TestSupport.download(server.url("/slow"), null), quiet);
        other.run();
        // `arrived` is already open from the first job, so this cancel comes right after `run`
        // without waiting, and `quiet` must stay empty.
        other.cancelNow();
        assertTrue(other.pendingResult.isCancelled());
        assertTrue(quiet.calls.isEmpty());
        // Neither cancel counts as a host failure.
        assertEquals(failures, HostStatsManager.getInstance().failCount.get());
    }
}
