package app.http.core.dns;

/**
 * DNS settings of a request; requests only pass and store it.
 */
public interface DnsConfig {
}
