/*
 * Checks `HttpJob.applyBestIp` on its own, with no client or callback. Three candidates with 40,
 * 64 and 20 successes go into the shared record for select.test. Each call should set the builder
 * to the best candidate whose score on the job's copy is above 0.5, then to one attempt without a
 * fixed address, and after that return false.
 */
package app.http.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.transsion.http2.Request;
import com.transsion.http2.request.HttpRequestBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.TestSupport;
import app.http.core.stats.HostRecord;
import app.http.core.stats.HostStatsManager;
import app.http.core.stats.IpCandidate;

import java.math.BigInteger;

@RunWith(RobolectricTestRunner.class)
public class IpSelectingTaskTest {

    private static void add(HostRecord record, String ip, int successes) {
        IpCandidate candidate = new IpCandidate(ip, 80);
        // The low `successes` bits are set; for example, 20 gives 2^20 - 1.
        candidate.history = BigInteger.ONE.shiftLeft(successes).subtract(BigInteger.ONE);
        record.candidates.add(candidate);
    }

    /** Picks the highest score above 0.5 on the task's own copy, then makes one attempt without a fixed address. */
    @Test
    public void picksTheBestAboveTheBarThenFallsBackOnce() {
        HostRecord shared = HostStatsManager.getInstance().getRecord("select.test");
        add(shared, "10.0.0.1", 40);
        add(shared, "10.0.0.2", 64);
        add(shared, "10.0.0.3", 20);
        // A null client and callback are enough because only `applyBestIp` and the builder are
        // used.
        HttpJob job = new HttpJob(null, TestSupport.download("http://select.test/a", null), null);
        HttpRequestBuilder builder = new HttpRequestBuilder(job.request);

        assertTrue(job.applyBestIp(builder));
        Request first = builder.build();
        // The 64-success candidate wins, and its address keeps the URL host as its name.
        assertEquals("10.0.0.2", first.getAddress().getHostAddress());
        assertEquals("select.test", first.getAddress().getHostName());
        assertTrue(first.isIpConnect());
        assertEquals(0.0, shared.candidates.get(1).score, 0.0);

        job.hostRecord.findCandidate("10.0.0.2").score -= 0.6;
        assertTrue(job.applyBestIp(builder));
        assertEquals("10.0.0.1", builder.build().getAddress().getHostAddress());

        job.hostRecord.findCandidate("10.0.0.1").score = 0.5;
        assertTrue(job.applyBestIp(builder));
        Request fallback = builder.build();
        assertNull(fallback.getAddress());
        assertFalse(fallback.isIpConnect());
        // The fallback is given once; after it, false tells the caller that no attempt is left.
        assertFalse(job.applyBestIp(builder));
    }
}
