package app.http.core.task.params.headers;

/**
 * An extra header of a request; requests only pass and store it.
 */
public interface ExtraHeader {
}
