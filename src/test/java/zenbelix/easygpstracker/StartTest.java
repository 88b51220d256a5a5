/*
 * Checks the state right after start: Main's three tabs, the started MyService with its one
 * notification and single GPS listener, and the status line of the hint tab, which mirrors the
 * service's messages while it stays bound.
 */
package zenbelix.easygpstracker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.location.LocationManager;

import org.junit.Test;

public class StartTest extends AppRun {

	@Test
	public void mainShowsThreeTabsAndTheServiceTracksAndNotifies() {
		assertEquals(3, tabs.getTabWidget().getTabCount());
		Locationhint lh = tab(0);
		assertEquals(MyService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals("Tracking gestartet", lh.statusmsg.getText().toString());
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(nm).getAllNotifications().size());
		assertEquals(1, shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
	}

	@Test
	public void statusLineFollowsTheServiceUntilItIsDisconnected() {
		Locationhint lh = tab(0);
		service.info("eins");
		idle(600);
		assertEquals("eins", lh.statusmsg.getText().toString());
		// After the disconnect, the tab no longer takes the service's messages, so the line keeps
		// the earlier text.
		lh.myservice.onServiceDisconnected(null);
		service.info("zwei");
		idle(600);
		assertEquals("eins", lh.statusmsg.getText().toString());
	}
}
