package se.pridatra.guidance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ClientSessionTest {
  @Test
  public void settingsSurviveASaveButTheLicenceDoesNot() {
    ClientSession session = new ClientSession();
    session.routeType = 7;
    session.traffic = true;
    session.avoidTolls = true;
    session.canAddStop = false;
    session.licensed = true;
    session.saveSettings();

    ClientSession loaded = new ClientSession();
    assertEquals( 7, loaded.routeType );
    assertTrue( loaded.isTrafficEnabled() );
    assertTrue( loaded.avoidTollRoads() );
    assertFalse( loaded.canAddStop );
    assertFalse( loaded.isOffline() );
    assertFalse( loaded.hasLicense() );
  }
}
