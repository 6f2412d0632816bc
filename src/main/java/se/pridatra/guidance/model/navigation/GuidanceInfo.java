package se.pridatra.guidance.model.navigation;

/**
 * A piece of information for the driver, such as a traffic message.
 */
public final class GuidanceInfo {
  private final Object data;

  public GuidanceInfo( final Object data ) {
    this.data = data;
  }

  public Object getData() {
    return data;
  }
}
