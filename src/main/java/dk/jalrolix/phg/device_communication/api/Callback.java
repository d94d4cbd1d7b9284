package dk.jalrolix.phg.device_communication.api;

/**
 * Represents an asynchronous response to a call
 *
 * @param <T> The type of the success result of calling
 */
public interface Callback<T> {
    /**
     * Callback after a successful operation
     *
     * @param result The result of the call
     */
    void success(T result);

    /**
     * Callback after a failed operation
     *
     * @param errorCode The error code explaining the failure
     * @param errorMessage The error message describing the error
     */
    void error(int errorCode, String errorMessage);

    /**
     * Callback after a failed operation
     *
     * @param exception The error thrown by the failed operation
     */
    default void error(NumberedException exception) {
        // A null message is sent as an empty string, so error(int, String) never receives null
        // from this path.
        String message = exception.getMessage();
        this.error(exception.errorNumber, message == null ? "" : message);
    }
}
