/*
 * Tests the mail tab and the popup against the server's /mail. dispatcherSends posts as the
 * dispatcher, which queues the text for the tracker's account. The service fetches it either on
 * its own check, reached here by idling the looper, or when a test calls service.mh.checkMessages
 * directly. The helpers reach the list and the reading page through the MailActivityGroup's
 * LocalActivityManager, using the ids Mail and MailRead.
 */
package zenbelix.easygpstracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class MailTest extends AppRun {
	/**
	 * LONG has 37 characters, longer than the list preview. EXACT has exactly 30, so it is shown
	 * whole.
	 */
	static final String LONG = "Bitte melden Sie sich in der Zentrale";
	static final String EXACT = "Dreißig Zeichen sind genau da.";

	/** The dispatcher sends mail to the tracker's account. */
	void dispatcherSends(String... texts) {
		// The server queues each text at once for every other account, so it waits there until the
		// next fetch.
		for (String txt : texts)
			server.mail(Map.of("user", "zentrale", "passwd", "chef", "txt", txt));
	}

	Mail mailList(MailActivityGroup group) {
		return (Mail) group.getLocalActivityManager().getActivity("Mail");
	}

	Map<?, ?> row(Mail mail, int pos) {
		return (Map<?, ?>) mail.adapter.getItem(pos);
	}

	String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	MailRead open(MailActivityGroup group, int pos) {
		mailList(group).messages.performItemClick(null, pos, pos);
		idle(0);
		return (MailRead) group.getLocalActivityManager().getActivity("MailRead");
	}

	@Test
	public void fetchedMailIsListedAndThePopupShowsIt() throws Exception {
		Mail mail = mailList(tab(2));
		assertEquals(View.VISIBLE, mail.emptymsg.getVisibility());
		dispatcherSends(LONG);
		// Idling 300000 ms of looper time lets the service's own mail check run. settle waits for
		// its thread, and the further idling runs its results into the list.
		idle(300000);
		settle();
		idle(10000);
		assertEquals(1, mail.adapter.getCount());
		// The sender's account name follows three spaces at the end of from.
		assertTrue(row(mail, 0).get("from").toString().endsWith("   zentrale"));
		// 37 characters are cut to the first 27 plus three dots, 30 in all.
		assertEquals(LONG.substring(0, 27) + "...", row(mail, 0).get("preview"));
		assertEquals(R.drawable.mail, row(mail, 0).get("icon"));
		// A fetched unread mail starts Popup. The test builds that activity itself from the
		// recorded intent.
		Intent popup = shadowOf(app).getNextStartedActivity();
		assertEquals(Popup.class.getName(), popup.getComponent().getClassName());
		ActivityController<Popup> controller = Robolectric.buildActivity(Popup.class, popup).setup();
		idle(0);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		ShadowAlertDialog dialog = shadowOf(alert);
		assertEquals("Eine neue Nachricht", dialog.getTitle());
		assertEquals(LONG, dialog.getMessage());
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(0);
		// Confirming finishes the popup. Destroying it must then drop its binding to the service.
		assertTrue(controller.get().isFinishing());
		controller.pause().stop().destroy();
		assertFalse(shadowOf(app).getBoundServiceConnections().contains(controller.get().myservice));
	}

	@Test
	public void mailCheckLeavesTheMainThreadFree() throws Exception {
		// a server that takes the check and leaves it unanswered for ten seconds
		try (ServerSocket silent = new ServerSocket(0)) {
			Thread answer = new Thread(() -> {
				try (Socket s = silent.accept()) {
					Thread.sleep(10000);
				} catch (Exception e) {
				}
			});
			answer.start();
			PreferenceManager.getDefaultSharedPreferences(app).edit()
					.putString("messageurl", "http://127.0.0.1:" + silent.getLocalPort() + "/mail").commit();
			// If the check ran on the main looper, this idle would block on the unanswered
			// request. Returning with the answering thread still alive shows that the check ran
			// elsewhere.
			idle(300000);
			assertTrue(answer.isAlive());
			// Ends the ten-second hold, so the connection closes and settle need not wait out the
			// app's request.
			answer.interrupt();
			settle();
		}
	}

	@Test
	public void popupCountsTheUnreadMailAndFollowsItsSetting() {
		dispatcherSends(LONG, EXACT);
		service.mh.checkMessages();
		Robolectric.buildActivity(Popup.class, shadowOf(app).getNextStartedActivity()).setup();
		idle(0);
		ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		// Two unread mails: the title counts them, and the message shows the one sent last plus
		// the number of others.
		assertEquals("2 neue Nachrichten", dialog.getTitle());
		assertEquals(EXACT + "\n\n1 weitere", dialog.getMessage());
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("popup", false).commit();
		dispatcherSends(LONG);
		service.mh.checkMessages();
		// The earlier Popup intent was already taken from the queue, so null here means that no
		// new activity was started.
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void contextMenuOpensMarksAndDeletes() {
		dispatcherSends(LONG, EXACT);
		service.mh.checkMessages();
		MailActivityGroup group = tab(2);
		Mail mail = mailList(group);
		// Rows are in arrival order, so row 0 holds LONG (stored id 1) and row 1 holds EXACT
		// (stored id 2).
		assertEquals(EXACT, row(mail, 1).get("preview"));
		// Item 2 marks only row 1 as read. The stored mail with id 2 then carries "true" at index
		// 3.
		mail.onContextItemSelected(contextItem(2, 1));
		assertEquals(R.drawable.mail, row(mail, 0).get("icon"));
		assertEquals(R.drawable.mail_readed, row(mail, 1).get("icon"));
		assertEquals("true", service.dh.getMail(2)[3]);
		// Item 3 on row 0 leaves that row read as well, which shows once the service reloads the
		// saved mail and the list is redrawn.
		mail.onContextItemSelected(contextItem(3, 0));
		service.mh.mailGetSaved();
		mail.showMail();
		assertEquals(R.drawable.mail_readed, row(mail, 0).get("icon"));
		// Item 1 deletes row 0, after which getMail(1) gives nulls.
		mail.onContextItemSelected(contextItem(1, 0));
		assertEquals(1, mail.adapter.getCount());
		assertNull(service.dh.getMail(1)[0]);
		// Item 0 opens the row's mail on the MailRead page.
		mail.onContextItemSelected(contextItem(0, 0));
		idle(0);
		assertEquals(EXACT, text(group.getLocalActivityManager().getActivity("MailRead"), R.id.mailtext));
	}

	@Test
	public void mailIsReadAnsweredAndDeleted() throws Exception {
		dispatcherSends(LONG, EXACT);
		service.mh.checkMessages();
		MailActivityGroup group = tab(2);
		MailRead read = open(group, 0);
		assertEquals("zentrale", text(read, R.id.mailheader));
		assertEquals(LONG, text(read, R.id.mailtext));
		// Answer shows the write layout and abort hides it again. The second answer opens it for
		// the actual reply.
		read.btn_answer.performClick();
		assertEquals(View.VISIBLE, read.writelayout.getVisibility());
		read.btn_abort.performClick();
		assertEquals(View.GONE, read.writelayout.getVisibility());
		read.btn_answer.performClick();
		read.edittext.setText("Bin unterwegs");
		// The reply is posted as the tracker's account, so the server queues it for the dispatcher
		// with this account as sender.
		read.btn_writesend.performClick();
		settle();
		assertEquals("Nachricht gesendet", ShadowToast.getTextOfLatestToast());
		assertEquals("", read.edittext.getText().toString());
		assertEquals(View.VISIBLE, read.buttonlayout.getVisibility());
		String[] sent = server.mail.get("zentrale").get(0);
		assertEquals("tom Bin unterwegs", sent[0] + " " + sent[2]);
		// Delete removes the mail, closes MailRead and returns to a list holding only EXACT.
		read.btn_del.performClick();
		idle(0);
		Mail mail = mailList(group);
		assertEquals(1, mail.adapter.getCount());
		assertEquals(EXACT, row(mail, 0).get("preview"));
		assertNull(group.getLocalActivityManager().getActivity("MailRead"));
	}

	@Test
	public void backReturnsToTheList() {
		dispatcherSends(LONG);
		service.mh.checkMessages();
		MailActivityGroup group = tab(2);
		open(group, 0);
		// Down and up are sent as a real press would send them.
		group.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		group.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle(0);
		assertNull(group.getLocalActivityManager().getActivity("MailRead"));
		assertEquals(1, mailList(group).adapter.getCount());
		// Only the reading page closes; neither the group nor Main is finishing.
		assertTrue(!group.isFinishing() && !main.get().isFinishing());
	}

	@Test
	public void failedSendsShowTheirDialogs() throws Exception {
		dispatcherSends(LONG);
		service.mh.checkMessages();
		MailRead read = open(tab(2), 0);
		// Each case pairs a mail URL with the dialog it must bring. The real path makes the server
		// refuse the empty text, and the path without a handler gives an unreadable answer. A
		// space in the URL and a string that is no URL are both invalid, and port 1 has nothing
		// listening.
		String[][] cases = { { url + "/mail", "Die Nachricht ist leer" },
				{ url + "/nichts", "Die Antwort des Servers ist nicht lesbar" },
				{ url + "/m ail", "Ungültige URL" }, { "keine-url", "Ungültige URL" },
				{ "http://127.0.0.1:1/mail", "Keine Verbindung zum Server" } };
		for (String[] c : cases) {
			PreferenceManager.getDefaultSharedPreferences(app).edit().putString("messageurl", c[0]).commit();
			read.sendMail();
			settle();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(c[1], shadowOf(dialog).getMessage());
			dialog.dismiss();
		}
	}
}
