package app.status;

/** Marks a holder of the service state. */
public interface StatusListener {
}
