package se.pridatra.guidance.model;

import se.pridatra.android.client.data.ReportSource;

/**
 * A user's report about the map at a position: of type TYPE_SPEED_LIMIT the speed limit there (in
 * the user's units), of TYPE_TURN_RESTRICTION or TYPE_MAP_ISSUE a category (an index into
 * TURN_RESTRICTION_TYPES or ISSUE_TYPES) and a description. Its id is -1 until the server has one.
 */
public class Report {
  public static final int TYPE_SPEED_LIMIT = 0;
  public static final int TYPE_TURN_RESTRICTION = 1;
  public static final int TYPE_MAP_ISSUE = 2;

  public static final String[] TURN_RESTRICTION_TYPES = {
    "No left turn", "No right turn", "No U-turn", "No entry", "Turn allowed"
  };
  public static final String[] ISSUE_TYPES = {
    "Missing road", "Road closed", "Wrong road name", "Wrong one-way", "Wrong address", "Other"
  };

  public final int id;
  public final int type;
  public int speedLimit;
  public int category;
  public String description = "";
  public GeoPosition position;
  public ReportSource source;

  public Report( final int id, final int type ) {
    this.id = id;
    this.type = type;
  }

  public void setSpeedLimit( final int speedLimit ) {
    this.speedLimit = speedLimit;
  }

  public void setCategory( final int category ) {
    this.category = category;
  }

  public void setDescription( final String description ) {
    this.description = description;
  }

  public void setPosition( final GeoPosition position ) {
    this.position = position;
  }

  public void setSource( final ReportSource source ) {
    this.source = source;
  }
}
