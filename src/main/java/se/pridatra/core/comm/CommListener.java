package se.pridatra.core.comm;

/**
 * Receives the answer to a CommData request, on the main thread.
 */
public interface CommListener {
  /**
   * ex is an error code that Util.getErrorMessage knows; response is its detail, or null.
   */
  void onRequestFailed( CommData data, int opcode, byte ex, Object response );

  void onDataDelivered( CommData data, int opcode, Object response );
}
