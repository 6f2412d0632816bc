package se.pridatra.android.client.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.pridatra.guidance.model.GeoPosition;

@RunWith(RobolectricTestRunner.class)
public class IntentUtilTest {
	@Test
	public void objectsTravelAsSerialisedCopies() throws Exception {
		Intent intent = new Intent();
		GeoPosition position = new GeoPosition(59.33f, 18.06f);
		IntentUtil.putObject(intent, "pos", position);
		GeoPosition back = IntentUtil.getObject(intent, "pos", GeoPosition.class);
		assertEquals(position.latitude, back.latitude, 0f);
		assertEquals(position.longitude, back.longitude, 0f);
		assertNull(IntentUtil.getObject(intent, "missing", GeoPosition.class));
	}

	@Test
	public void idMapGivesDistinctKeysAndNeverMinusOne() {
		Object a = new Object();
		Object b = new Object();
		int ia = DestinationIdMap.put(a);
		int ib = DestinationIdMap.put(b);
		assertNotEquals(ia, ib);
		assertNotEquals(-1, ia);
		assertSame(a, DestinationIdMap.get(ia));
		assertSame(b, DestinationIdMap.get(ib));
		assertNull(DestinationIdMap.get(-1));
	}
}
