/*
 * Tests the location hint tab. A typed hint goes to the server as a position with action comm and,
 * when the box is ticked, is also saved to a list. Saved hints can be resent from the list or
 * through its context menu, copied into the field, or deleted. send fills the field and the box,
 * clicks send and waits for the upload. lastHint reads the newest position the server took.
 */
package zenbelix.easygpstracker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.location.LocationManager;
import android.view.View;

import java.util.Map;

import org.junit.Test;

public class LocationhintTest extends AppRun {

	void send(Locationhint lh, String hint, boolean save) throws Exception {
		lh.comment_edit.setText(hint);
		lh.save_cb.setChecked(save);
		lh.btn_send.performClick();
		settle();
	}

	String lastHint() {
		Map<String, String> p = server.positions.get(server.positions.size() - 1);
		return p.get("action") + ":" + p.get("locationhint");
	}

	String[] shown(Locationhint lh) {
		String[] s = new String[lh.adapter.getCount()];
		for (int i = 0; i < s.length; i++) s[i] = lh.adapter.getItem(i);
		return s;
	}

	@Test
	public void typedHintIsSentAndSavedInOrder() throws Exception {
		Locationhint lh = tab(0);
		assertEquals(View.VISIBLE, lh.emptymsg.getVisibility());
		send(lh, "Zaun", false);
		// Before any fix, the send is refused with a status message and nothing reaches the
		// server.
		assertEquals("Keine Koordinaten vorhanden", service.mmsg);
		fix(52.5, 13.25);
		settle();
		// The fix above has already uploaded one position, so this hint is the server's second.
		send(lh, "Zaun", true);
		assertEquals("comm:Zaun", lastHint());
		assertEquals("", lh.comment_edit.getText().toString());
		assertFalse(lh.save_cb.isChecked());
		assertEquals(View.GONE, lh.emptymsg.getVisibility());
		assertEquals(View.VISIBLE, lh.list_savedcomm.getVisibility());
		send(lh, "apfel", true);
		send(lh, "Bahnhof", true);
		// The list sorts by character code: capitals come before lower case, so apfel is last.
		assertArrayEquals(new String[] { "Bahnhof", "Zaun", "apfel" }, shown(lh));
		lh.list_savedcomm.performItemClick(null, 1, 1);
		settle();
		// Five positions: the fix's own upload, three typed hints and the one resent by clicking
		// row 1.
		assertEquals(5, server.positions.size());
		assertEquals("comm:Zaun", lastHint());
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		idle(0);
		send(lh, "Tor", false);
		// With GPS off the send is refused again, and the server's count stays at five.
		assertEquals("GPS ist nicht eingeschaltet", service.mmsg);
		assertEquals(5, server.positions.size());
	}

	@Test
	public void contextMenuSendsEditsAndDeletesAndTheListIsKept() throws Exception {
		Locationhint lh = tab(0);
		fix(52.5, 13.25);
		settle();
		send(lh, "Tor", true);
		send(lh, "Hof", true);
		send(lh, "Tor", true);
		// Duplicates are kept, so Tor appears twice.
		assertArrayEquals(new String[] { "Hof", "Tor", "Tor" }, shown(lh));
		// Item 0 resends the hint on the given row.
		lh.onContextItemSelected(contextItem(0, 0));
		settle();
		assertEquals("comm:Hof", lastHint());
		lh.comment_edit.setText("am ");
		// Item 2 appends the row's text to what is already typed.
		lh.onContextItemSelected(contextItem(2, 0));
		assertEquals("am Hof", lh.comment_edit.getText().toString());
		// Item 1 deletes. Deleting row 1, a Tor, leaves only Hof in the database, so both Tor
		// entries go.
		lh.onContextItemSelected(contextItem(1, 1));
		assertArrayEquals(new String[] { "Hof" }, lh.dbhelper.read());
		lh.onContextItemSelected(contextItem(1, 0));
		lh.onContextItemSelected(contextItem(1, 0));
		assertEquals(View.VISIBLE, lh.emptymsg.getVisibility());
		send(lh, "Weg", true);
		// The saved hints outlive the activities: a fresh Locationhint built after Main is
		// destroyed still lists Weg.
		main.pause().stop().destroy();
		Locationhint again = org.robolectric.Robolectric.buildActivity(Locationhint.class).setup().get();
		assertArrayEquals(new String[] { "Weg" }, shown(again));
	}
}
