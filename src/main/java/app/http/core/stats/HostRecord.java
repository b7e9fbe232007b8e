/*
 * Keeps one host's IpCandidate list, adding each ip once and finding candidates by ip. Every
 * access locks the HostRecord class, one lock shared by all records, so reads and additions on any
 * record never overlap.
 */
package app.http.core.stats;

import java.util.ArrayList;
import java.util.List;

/**
 * The IP candidates known for one host. Candidates are changed under the HostRecord class lock.
 */
public class HostRecord {

    public final String host;
    public final List<IpCandidate> candidates = new ArrayList<>();

    public HostRecord(String host) {
        this.host = host;
    }

    /** A copy whose candidates are copies, so that a task can change scores on its own. */
    public HostRecord(HostRecord other) {
        this(other.host);
        // The lock is held while copying so no other thread can add to the other record's list in
        // the middle of the loop.
        synchronized (HostRecord.class) {
            for (IpCandidate candidate : other.candidates) {
                candidates.add(new IpCandidate(candidate));
            }
        }
    }

    public IpCandidate findCandidate(String ip) {
        synchronized (HostRecord.class) {
            for (IpCandidate candidate : candidates) {
                if (candidate.ip.equals(ip)) {
                    return candidate;
                }
            }
            return null;
        }
    }

    /** Adds the ip only when it is not listed yet. */
    public void addCandidate(String ip, int port) {
        synchronized (HostRecord.class) {
            // Calling findCandidate here takes the same class lock again, which Java allows, so
            // the check and the add happen as one step.
            if (findCandidate(ip) == null) {
                candidates.add(new IpCandidate(ip, port));
            }
        }
    }
}
