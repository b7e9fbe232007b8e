/*
 * Decides how a request connects: to a remembered IP with a good success record or, at most once
 * per task, through ordinary host resolution. applyBestIp loads the host's record from
 * HostStatsManager on first use and keeps it in hostRecord for later calls. Subclasses adjust that
 * record's candidate scores between attempts. fallbackUsed records that the resolution path has
 * been handed out. Subclasses supply run, cancel and completion handling.
 */
package app.http.task;

import com.transsion.http2.request.RequestBuilderBase;
import com.transsion.http2.util.Utils;

import app.http.core.stats.HostRecord;
import app.http.core.stats.HostStatsManager;
import app.http.core.stats.IpCandidate;

import java.net.InetAddress;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

/**
 * 选优
 */
public abstract class IpSelectingTask implements Runnable {
    public HostRecord hostRecord = null;
    public boolean fallbackUsed = false;

    public abstract void onComplete();

    public abstract void cancel(boolean mayInterruptIfRunning, boolean notifyCancelled);

    public abstract boolean isResumable();

    public void cancelNow() {
    }

    /**
     * Returns true when it has configured the builder for an attempt, and false when no IP
     * qualifies and the fallback was already used.
     */
    public boolean applyBestIp(RequestBuilderBase requestBuilderBase) {
        String host = requestBuilderBase.uri.getHost();

        if (hostRecord == null) {
            // 1. 获取最优IP集合
            HostStatsManager manager = HostStatsManager.getInstance();
            HostRecord copy;
            // The shared records list is scanned under the HostStatsManager class lock. When
            // several records share one host the last one wins, because the loop does not stop at
            // a match.
            synchronized (HostStatsManager.class) {
                HostRecord match = null;
                for (HostRecord record : manager.records) {
                    if (record.host == null) {
                        continue;
                    }
                    if (record.host.equals(host)) {
                        match = record;
                    }
                }
                copy = match != null ? new HostRecord(match) : null;
            }
            hostRecord = copy;
            if (copy != null) {
                // score is the share of successes among the last 64 attempts
                for (IpCandidate candidate : copy.candidates) {
                    // Example: 40 successes among the last 64 attempts give 40 / 64 = 0.625.
                    // Scores are computed only on first load; after that they change only through
                    // the listener's adjustments.
                    candidate.score = candidate.history.bitCount() * 1.0 / 64.0;
                }
            }
        }

        // 2. 启动选优
        if (hostRecord != null) {
            Collections.sort(hostRecord.candidates, new Comparator<IpCandidate>() {
                @Override
                public int compare(IpCandidate lhs, IpCandidate rhs) {
                    // Sorts by descending score. The difference is scaled by 100 and truncated, so
                    // scores less than 0.01 apart, such as 0.625 and 0.62, compare as equal and
                    // keep their order under the stable sort.
                    return (int) (rhs.score * 100 - lhs.score * 100);
                }
            });

            if (hostRecord.candidates.size() > 0) {
                Utils.LOG.d(String.format(Locale.ENGLISH, "%s:%s score is %f", hostRecord.host, hostRecord.candidates.get(0).ip, hostRecord.candidates.get(0).score));
                //校验可用性
                if (hostRecord.candidates.get(0).score > 0.5) {
                    try {
                        // Only a top score above 0.5 is used. InetAddress.getByAddress keeps the
                        // host name with the numeric address without doing a lookup. Any exception
                        // here falls through to the fallback branch.
                        requestBuilderBase.setAddress(InetAddress.getByAddress(host, Utils.textToNumericFormatV4(hostRecord.candidates.get(0).ip)));

                        // Each attempt gets a fresh millisecond-timestamp sub id, which HttpJob
                        // reports along with the connect detail and its result.
                        requestBuilderBase.setSubIb("" + System.currentTimeMillis());
                        requestBuilderBase.setIsIpConnect(true);
                        return true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        if (!fallbackUsed) {
            // Fallback: no pinned address, so the client resolves the host itself; this is allowed
            // only once per task.
            requestBuilderBase.setAddress(null);
            requestBuilderBase.setSubIb("" + System.currentTimeMillis());
            requestBuilderBase.setIsIpConnect(false);
            fallbackUsed = true;
            return true;
        }

        return false;
    }
}
