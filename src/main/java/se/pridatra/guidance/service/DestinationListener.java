package se.pridatra.guidance.service;

/**
 * Receives the answers to a ConsumeRequest, on the main thread.
 */
public interface DestinationListener {
  /**
   * One answer: event is one of ConsumeRequest's EVENT_ codes, data its payload.
   */
  void onEvent( ConsumeRequest request, int event, Object data );

  /**
   * The request was refused: responseCode is its opcode, errorCode a code that
   * Util.getErrorMessage knows, errorDetails its detail or null.
   */
  void onTaskFailed( ConsumeRequest request, int responseCode, byte errorCode, Object errorDetails );
}
