package app.http.core.task.params.options;

/**
 * Options of a request; requests only pass and store it.
 */
public interface RequestOptions {
}
