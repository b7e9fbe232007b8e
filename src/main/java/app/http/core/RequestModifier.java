package app.http.core;

/**
 * A change to apply to a request; requests only pass and store it.
 */
public interface RequestModifier {
}
