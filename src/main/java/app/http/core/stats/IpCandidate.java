/*
 * Holds the result data of one ip and port of a host; its fields are public and mutable, with no
 * lock of their own.
 */
package app.http.core.stats;

import java.math.BigInteger;

/**
 * One IP of a host with its results: counts, the last 64 attempts as bits (1 for a success, newest
 * at bit 0) and the score that IP selection sorts by.
 */
public class IpCandidate {

    public final String ip;
    public final int port;
    public int failCount;
    public int successCount;
    public BigInteger history = BigInteger.ZERO;
    public double score;

    public IpCandidate(String ip, int port) {
        this.ip = ip;
        this.port = port;
    }

    public IpCandidate(IpCandidate other) {
        this(other.ip, other.port);
        this.failCount = other.failCount;
        this.successCount = other.successCount;
        // BigInteger is immutable, so sharing history with the copy is enough to keep the two
        // apart.
        this.history = other.history;
        this.score = other.score;
    }
}
