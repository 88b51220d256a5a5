/*
 * Follows a GPS fix through the app. The service uploads it to the server's /upload with account,
 * action and profile, and the server's answer sets the status and adds rows to the messages tab.
 * Further tests cover a wrong password and positions kept while the server is down, then sent with
 * the next upload. They also cover answers passed straight to parseXMLMessage, an invalid upload
 * URL and GPS being switched off and on.
 */
package zenbelix.easygpstracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.view.View;

import java.util.Map;

import org.junit.Test;

public class TrackingTest extends AppRun {

	@Test
	public void fixIsUploadedAndTheAnswerFillsStatusAndMessagesTab() throws Exception {
		Message messages = tab(1);
		assertEquals(View.VISIBLE, messages.emptymsg.getVisibility());
		fix(52.5, 13.25);
		settle();
		assertTrue(service.mmsg.startsWith("Position übertragen: "));
		Map<String, String> p = server.positions.get(0);
		// A fix is uploaded with action auto and the profile as set.
		assertEquals("[tom, auto, Auto, 52.5, 13.25]", "[" + p.get("user") + ", " + p.get("action") + ", "
				+ p.get("profil") + ", " + p.get("latitude") + ", " + p.get("longitude") + "]");
		// The messages tab shows the answer only after further idling.
		idle(600);
		assertEquals(View.GONE, messages.emptymsg.getVisibility());
		Map<?, ?> row = (Map<?, ?>) messages.adapter.getItem(0);
		assertEquals(R.drawable.info, row.get("icon"));
		assertEquals("1 Positionen empfangen", row.get("content"));
	}

	@Test
	public void wrongPasswordGivesServerFailedAndAnErrorMessage() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("set_passwd", "falsch").commit();
		fix(52.5, 13.25);
		settle();
		assertEquals("Fehler auf dem Server", service.mmsg);
		// The server's error answer becomes an error row at the top of the service's message list,
		// and no position is stored.
		assertEquals(R.drawable.error, service.fillMaps.get(0).get("icon"));
		assertTrue(server.positions.isEmpty());
	}

	@Test
	public void offlinePositionsAreKeptAndSentWithTheNextUpload() throws Exception {
		server.stop();
		fix(52.5, 13.25);
		settle();
		assertEquals("Keine Verbindung, Position gespeichert", service.mmsg);
		service.manuelUpdate("comm", "Tor <3> & \"Hof\"");
		settle();
		// The failed fix and the hint are both kept, so two positions are saved.
		assertEquals(2, service.dh.countSavedLocations());
		// A new server on the same port. Idling 150000 ms, the interval of the request made at
		// start, comes before the next fix.
		startServer();
		idle(150000);
		fix(48.25, 11.5);
		settle();
		assertTrue(service.mmsg.startsWith("Position übertragen: "));
		// Three positions, in order: the kept fix, the kept hint and the live fix. The hint's
		// markup characters survive escaping unchanged.
		assertEquals(3, server.positions.size());
		assertEquals("Tor <3> & \"Hof\"", server.positions.get(1).get("locationhint"));
		// a saved position carries the same tags as a live one
		assertEquals(server.positions.get(2).keySet(), server.positions.get(0).keySet());
		assertEquals("48.25", server.positions.get(2).get("latitude"));
		// Saved positions are removed once they have been sent.
		assertEquals(0, service.dh.countSavedLocations());
	}

	@Test
	public void resultCodesAndUnreadableAnswersSetTheirStatus() {
		// Result 2 gives the wrong-answer status. Result 7 is taken as a transfer with a debug
		// row, text that is not XML leaves the status unchanged, and a non-numeric result counts
		// as a wrong answer.
		service.parseXMLMessage("<root><result>2</result></root>");
		assertEquals("Falsche Antwort vom Server", service.mmsg);
		service.parseXMLMessage("<root><result>7</result><message><type>debug</type><content>d</content></message></root>");
		assertTrue(service.mmsg.startsWith("Letzte Übertragung: "));
		assertEquals(R.drawable.debug, service.fillMaps.get(0).get("icon"));
		service.info("vorher");
		service.parseXMLMessage("kein XML");
		assertEquals("vorher", service.mmsg);
		service.parseXMLMessage("<root><result>x</result></root>");
		assertEquals("Falsche Antwort vom Server", service.mmsg);
	}

	@Test
	public void urlWithASpaceIsReportedInvalid() throws Exception {
		fix(52.5, 13.25);
		settle();
		// The URL changes only after the first upload, so the later failure comes from the space
		// alone.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("set_url", url + "/up load").commit();
		service.manuelUpdate("comm", "");
		settle();
		assertEquals("Ungültige URL", service.mmsg);
	}

	@Test
	public void switchingGpsOffAndOnShowsIt() {
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		idle(0);
		assertEquals("GPS ausgeschaltet", service.mmsg);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		idle(0);
		assertEquals("GPS eingeschaltet", service.mmsg);
	}
}
