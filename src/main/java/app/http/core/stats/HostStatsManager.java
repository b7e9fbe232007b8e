/*
 * A process-wide singleton that maps hosts to HostRecords and counts request results. getRecord
 * searches and adds under the class lock, so two threads asking for the same new host share one
 * record; the counters are atomic and need no lock.
 */
package app.http.core.stats;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The host records of this process and its count of request results. The records list is read and
 * changed under the HostStatsManager class lock.
 */
public class HostStatsManager {

    private static final HostStatsManager INSTANCE = new HostStatsManager();

    public final List<HostRecord> records = new ArrayList<>();
    public final AtomicInteger successCount = new AtomicInteger();
    public final AtomicInteger failCount = new AtomicInteger();

    public static HostStatsManager getInstance() {
        return INSTANCE;
    }

    /** The record of the host, made and listed when there is none. */
    public HostRecord getRecord(String host) {
        synchronized (HostStatsManager.class) {
            for (HostRecord record : records) {
                // Objects.equals lets a null host match a record made for null.
                if (Objects.equals(record.host, host)) {
                    return record;
                }
            }
            HostRecord record = new HostRecord(host);
            records.add(record);
            return record;
        }
    }

    /**
     * Each call adds one to exactly one of the two counters.
     */
    public void recordResult(boolean success) {
        (success ? successCount : failCount).incrementAndGet();
    }
}
