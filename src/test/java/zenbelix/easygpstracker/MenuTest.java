/*
 * Tests Main's options menu. choose clicks an item and returns the intent of the activity it
 * started, which the test then builds itself. requests reads the GPS location requests registered
 * with the shadow LocationManager, so tracking being on, off or restarted is checked through their
 * number and values.
 */
package zenbelix.easygpstracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.location.LocationRequest;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class MenuTest extends AppRun {

	/** Picks an item of Main's options menu and returns the activity that it starts. */
	Intent choose(int item) {
		shadowOf(main.get()).clickMenuItem(item);
		idle(0);
		return shadowOf(app).getNextStartedActivity();
	}

	List<LocationRequest> requests() {
		return shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER);
	}

	@Test
	public void menuHoldsTheFourItemsAndAboutShowsBothNotices() {
		RoboMenu menu = new RoboMenu(main.get());
		main.get().onCreateOptionsMenu(menu);
		// The four titles in menu order, joined by spaces.
		assertEquals("Einstellungen Schlafen Über Beenden", menu.getItem(0).getTitle() + " " + menu.getItem(1).getTitle()
				+ " " + menu.getItem(2).getTitle() + " " + menu.getItem(3).getTitle());
		About about = Robolectric.buildActivity(About.class, choose(R.id.menu_about)).setup().get();
		assertTrue(((TextView) about.findViewById(R.id.mycopyright)).getText().toString().contains("GNU General"));
		assertTrue(((TextView) about.findViewById(R.id.iconcopyright)).getText().toString().contains("Oxygen"));
	}

	@Test
	public void changedSettingsRestartTrackingWithTheirValues() {
		// The interval of the request made at start, before any setting is changed.
		assertEquals(150000, requests().get(0).getIntervalMillis());
		ActivityController<Setup> setup = Robolectric.buildActivity(Setup.class, choose(R.id.menu_settings)).setup();
		idle(0);
		for (String key : Arrays.asList("set_user", "set_passwd", "set_url", "messageurl", "popup"))
			assertTrue(key, setup.get().findPreference(key) != null);
		assertEquals("Auto", ((ListPreference) setup.get().findPreference("set_profil")).getEntry());
		((EditTextPreference) setup.get().findPreference("set_intervall")).setText("60");
		((EditTextPreference) setup.get().findPreference("set_distance")).setText("weit");
		// Pausing Setup is what makes the service restart tracking with the new values.
		setup.pause();
		assertEquals(60000, requests().get(0).getIntervalMillis());
		assertEquals(200, requests().get(0).getMinUpdateDistanceMeters(), 0);
	}

	@Test
	public void sleepStopsTrackingCountsDownAndEnds() {
		choose(R.id.menu_sleep);
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		// Picking 0:02 and confirming puts the service to sleep and removes every GPS request.
		picker.updateTime(0, 2);
		picker.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
		assertTrue(requests().isEmpty());
		assertEquals("Schlafmodus", service.mmsg);
		// A sleeptime 3725 s ahead is 3600 + 120 + 5, so sleepmodeCheck shows the remaining time
		// as 1:02:05.
		service.sleephandler.sleeptime = service.sleephandler.timestamp() + 3725;
		service.sleephandler.sleepmodeCheck();
		assertEquals("Schlafmodus. 1:02:05", service.mmsg);
		// the end of the sleep time (the app reads the real clock, which Robolectric's idling doesn't move)
		service.sleephandler.sleeptime = service.sleephandler.timestamp();
		// With sleeptime set to now, a check within the idled second ends sleep, and tracking
		// restarts with one request.
		idle(1000);
		assertEquals(1, requests().size());
		assertEquals("Tracking gestartet", service.mmsg);
	}

	@Test
	public void sleepCancelDialogStartsTrackingAgain() {
		// While the service already sleeps, the sleep item offers to cancel instead of showing a
		// time picker.
		service.sleephandler.setSleepmode(2, 0);
		choose(R.id.menu_sleep);
		AlertDialog cancel = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Schlafmodus beenden und Tracking wieder starten?", shadowOf(cancel).getMessage());
		cancel.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(0);
		assertEquals(1, requests().size());
		assertTrue(!service.sleephandler.sleepmode);
	}

	@Test
	public void exitStopsTheServiceAndCloses() {
		choose(R.id.menu_exit);
		assertEquals(MyService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertTrue(main.get().isFinishing());
		main.pause().stop().destroy();
		// The service was built directly, so stopService does not reach it and the test calls
		// onDestroy itself. After that no notification and no GPS request may remain.
		service.onDestroy();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(0, shadowOf(nm).getAllNotifications().size());
		assertTrue(requests().isEmpty());
	}
}
