package se.pridatra.core.comm;

/**
 * Receives the answer to a CommData request, on the main thread.
 */
public interface CommListener {
  /**
   * errorCode is a code that Util.getErrorMessage knows; response is its detail, or null.
   */
  void onRequestFailed( CommData data, int opcode, byte errorCode, Object response );

  void onDataDelivered( CommData data, int opcode, Object response );
}
