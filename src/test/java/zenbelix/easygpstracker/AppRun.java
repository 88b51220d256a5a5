/*
 * Base class of the Robolectric tests. Each test gets a fresh server on a free port, app settings
 * pointing at it, a created MyService and a running Main. After the test the server is stopped.
 * Subclasses drive the app through idle, settle, fix, tab and contextItem. They then check what
 * the server recorded in positions and mail, and the state of the activities and the service.
 */
package zenbelix.easygpstracker;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.widget.AdapterView;
import android.widget.TabHost;

import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

import stubs.TrackingServer;

/**
 * Starts the app as Android would, with Robolectric doing the host's part only: it creates
 * MyService and hands its binder to bindService, grants location, switches GPS on and gives the
 * fixes; the shadows below put back what Android does where Robolectric's own would not (the tabs'
 * and the mail group's child activities). The tracker's account on the server stand-in is tom,
 * the dispatcher's zentrale.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { AppRun.RealTabHost.class, AppRun.RealTabSpec.class, AppRun.NoSdkSandbox.class,
		AppRun.ChildActivity.class, AppRun.ChildActivityGroup.class })
public abstract class AppRun {
	/** Robolectric's TabHost only records its tabs; these let Android's start the tabs' activities. */
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	// Even with no methods, this replaces Robolectric's TabSpec shadow, so Android's own TabSpec
	// code runs.
	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	/** Robolectric's Activity knows no parent; Android's hands a child's finish to its parent. */
	@Implements(Activity.class)
	public static class ChildActivity extends ShadowActivity {
		/**
		 * Robolectric fills this with the activity the shadow belongs to.
		 */
		@RealObject
		Activity real;

		@Implementation
		protected Activity getParent() {
			// Reads Android's private parent field directly; an activity started without a parent
			// gets null.
			return ReflectionHelpers.getField(real, "mParent");
		}

		@Implementation
		protected void finish() {
			// A child's finish goes to its group's finishFromChild, which for MyActivityGroup pops
			// the child. A top-level activity finishes as Robolectric's shadow does.
			if (getParent() == null) super.finish();
			else getParent().finishFromChild(real);
		}
	}

	// Shadows ActivityGroup as well, so the tab groups get the same getParent and finish.
	@Implements(ActivityGroup.class)
	public static class ChildActivityGroup extends ChildActivity {
	}

	/** The question Android asks before it launches a tab's activity; Robolectric can't answer it. */
	@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
	public static class NoSdkSandbox {
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
			// Always false, so a tab's activity is launched as an ordinary one.
			return false;
		}
	}

	Application app;
	TrackingServer server;
	String url;
	int port;
	LocationManager lm;
	MyService service;
	// Set up in startApp. tab() reads the tabs' activities through Main's mlam.
	ActivityController<Main> main;
	TabHost tabs;

	@Before
	public void startApp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// The socket is opened only to learn a free port and is closed at once, so the server can
		// bind that port.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		url = "http://127.0.0.1:" + port;
		startServer();
		// Credentials that match the account the server knows, plus upload and mail URLs on the
		// server's port. commit writes them before Main reads them.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("set_user", "tom")
				.putString("set_passwd", "geheim").putString("set_profil", "Auto")
				.putString("set_url", url + "/upload").putString("messageurl", url + "/mail").commit();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		lm = (LocationManager) app.getSystemService(Application.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// Creating the service here gives the test the very instance the app will bind to, so its
		// fields can be read and its methods called directly.
		service = Robolectric.buildService(MyService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MyService.class),
				service.onBind(new Intent(app, MyService.class)));
		main = Robolectric.buildActivity(Main.class).setup();
		tabs = (TabHost) main.get().findViewById(android.R.id.tabhost);
		// idle(0) runs what Main posted while starting. settle then waits for any app threads that
		// start spawned and runs what they posted.
		idle(0);
		settle();
	}

	void startServer() throws Exception {
		server = new TrackingServer(port, "tom:geheim", "zentrale:chef");
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Lets the main looper run for ms milliseconds. */
	void idle(long ms) {
		// idleFor advances the looper clock by ms and runs what falls due. The following idle runs
		// whatever is still due at the new time.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Lets the app's own threads (uploads, mail checks, sending mail) finish, then runs what they
	 * posted.
	 */
	void settle() throws InterruptedException {
		// Threads are chosen by class name, so only instances of the app's own Thread subclasses
		// are joined; a plain Thread is skipped. Each join waits at most ten seconds.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getClass().getName().startsWith("zenbelix.")) t.join(10000);
		idle(0);
	}

	/** A context menu item, as chosen on row pos of a list. */
	MenuItem contextItem(int id, int pos) {
		// The menu info carries pos both as position and as id, with no target view.
		return new RoboMenuItem(id) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(null, pos, pos);
			}
		};
	}

	/** A GPS fix, as the device would give it. */
	void fix(double latitude, double longitude) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(latitude);
		l.setLongitude(longitude);
		// Both the wall time and the elapsed time are set, as a complete Location needs both.
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(lm).simulateLocation(l);
		// Runs the listener callbacks that the simulated fix posted on the main looper.
		idle(0);
	}

	/** Opens a tab as a tap on it would, and returns its activity. */
	<T> T tab(int index) {
		tabs.setCurrentTab(index);
		idle(600);
		// The lookup uses the current tab's tag. The cast is unchecked, so a wrong T fails only at
		// the caller's assignment.
		return (T) main.get().mlam.getActivity(tabs.getCurrentTabTag());
	}
}
