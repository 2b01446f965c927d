/*
 * Robolectric tests for Mailbox and MailboxActivity against a logged-in OfficeServer. They cover
 * local notices and server messages landing in the inbox and opening it, and the two action-bar
 * tabs over a ViewPager. They also cover the GPS and link status icons, the phonebook that sends
 * to everyone or to ticked recipients, and the operator settings and menu dialogs. setUp logs in
 * through TestSupport and installs a Mailbox bound to a plain Activity, from which the box starts
 * MailboxActivity when new mail arrives. tearDown removes the box and stops the server. Mailbox
 * exposes getGroupCount and getChild itself, so tests read messages straight from it.
 */
package fi.dallatra.ape;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import fi.dallatra.ape.comm.ApeComm;
import fi.dallatra.ape.stubs.OfficeServer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MailboxTest {

	private OfficeServer server;
	private Activity main;

	@Before
	public void setUp() throws Exception {
		server = TestSupport.startAndLogin();
		main = Robolectric.buildActivity(Activity.class).setup().get();
		AppGlobals.Mailbox = new Mailbox(main);
	}

	@After
	public void tearDown() {
		AppGlobals.Mailbox = null;
		TestSupport.stop(server);
	}

	ActivityController<MailboxActivity> openMailbox() {
		// Builds a MailboxActivity with no extras through full setup.
		return Robolectric.buildActivity(MailboxActivity.class).setup();
	}

	@Test
	public void noticesAndServerMessagesFillTheInboxAndOpenIt() throws Exception {
		// With the box closed, a local notice counts as new. It makes the bound activity start
		// MailboxActivity and marks the box open.
		AppGlobals.Mailbox.createMessage("1 uusi tilaus lisätty.", false);
		TestSupport.waitFor("notice", () -> AppGlobals.Mailbox.getNewMessageCount() == 1);
		Intent opened = shadowOf(main).getNextStartedActivity();
		assertEquals(MailboxActivity.class.getName(), opened.getComponent().getClassName());
		assertTrue(AppGlobals.Mailbox.IsCurrentlyOpen);

		// A server message for this car arrives on the comm thread. The box already counts as
		// open, so nothing new is started.
		server.pushMessage("ABC-123", "Toimisto", "Soita toimistoon");
		TestSupport.waitFor("message", () -> AppGlobals.Mailbox.getNewMessageCount() == 2);
		assertNull(shadowOf(main).getNextStartedActivity());     // already open

		// Opening the box resets the new count to 0. The later server message is group 0 and the
		// notice is group 1.
		MailboxActivity box = openMailbox().get();
		assertEquals(0, AppGlobals.Mailbox.getNewMessageCount());
		ExpandableListView list = (ExpandableListView) box.findViewById(R.id.activity_mailbox_messagelist);
		assertEquals(2, list.getExpandableListAdapter().getGroupCount());
		assertEquals("Soita toimistoon", list.getExpandableListAdapter().getChild(0, 0));
		assertEquals("1 uusi tilaus lisätty.", list.getExpandableListAdapter().getChild(1, 0));
	}

	@Test
	public void tabsCloseUpAndStatusIcons() throws Exception {
		ActivityController<MailboxActivity> c = openMailbox();
		MailboxActivity box = c.get();
		ViewPager pager = (ViewPager) box.findViewById(R.id.activity_mailbox_viewpager);
		assertEquals(2, box.getActionBar().getTabCount());
		// Tab 1 moves the pager to page 1, which holds the phonebook list.
		box.getActionBar().getTabAt(1).select();
		assertEquals(1, pager.getCurrentItem());
		assertNotNull(box.findViewById(R.id.phonebook_listview));
		box.getActionBar().getTabAt(0).select();
		assertEquals(0, pager.getCurrentItem());

		Menu menu = new RoboMenu(box);
		box.onCreateOptionsMenu(menu);
		// The internet icon starts green while logged in.
		assertEquals(R.drawable.gprs_green, shadowOf(menu.findItem(R.id.action_mainactivity_icon_internet).getIcon()).getCreatedFromResId());
		// A GPS fix and a dropped link flip the icons asynchronously, to green GPS and red
		// internet.
		ApeLocationService.hasGPSFix = true;
		AppGlobals.Comm.stop(0);
		TestSupport.waitFor("icons", () -> shadowOf(menu.findItem(R.id.action_gps).getIcon()).getCreatedFromResId() == R.drawable.gps_green);
		assertEquals(R.drawable.gprs_red, shadowOf(menu.findItem(R.id.action_mainactivity_icon_internet).getIcon()).getCreatedFromResId());
		// While paused the icons are not refreshed, so 3 idle seconds after losing the fix the GPS
		// icon is still green.
		c.pause().resume().pause();
		ApeLocationService.hasGPSFix = false;
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(R.drawable.gps_green, shadowOf(menu.findItem(R.id.action_gps).getIcon()).getCreatedFromResId());
		c.resume();

		shadowOf(box).clickMenuItem(R.id.action_mainactivity_icon_internet);
		// The internet item's dialog reports the connection as not OK, with 0 filled into the
		// message.
		assertEquals(box.getString(R.string.gprs_connection_notok, 0), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// The close button finishes the box and clears IsCurrentlyOpen. The home item also
		// finishes it.
		box.findViewById(R.id.activity_mailbox_close).performClick();
		assertTrue(box.isFinishing());
		assertFalse(AppGlobals.Mailbox.IsCurrentlyOpen);
		MailboxActivity again = openMailbox().get();
		shadowOf(again).clickMenuItem(android.R.id.home);
		assertTrue(again.isFinishing());
	}

	@Test
	public void phonebookSendsToEveryoneOrToTheTickedAndRefusesEmpty() throws Exception {
		// A second ApeComm logs in as another driver so the phonebook has it to list. It is
		// stopped in finally.
		ApeComm other = new ApeComm("localhost", OfficeServer.TMCP_PORT, new ApeCommCertificates(main), 1, main, "other");
		other.start("1002", "XYZ-789", "5678", 0, "8765", "");
		TestSupport.waitFor("second driver", () -> other.isConnected());
		try {
			MailboxActivity box = openMailbox().get();
			box.getActionBar().getTabAt(1).select();
			ListView people = (ListView) box.findViewById(R.id.phonebook_listview);
			TestSupport.waitFor("phonebook", () -> people.getAdapter() != null);
			people.measure(0, 0);
			people.layout(0, 0, 480, 2000);
			// The phonebook has three entries, with row 0 green and row 2 red.
			assertEquals(3, people.getAdapter().getCount());
			TextView first = (TextView) people.getChildAt(0).findViewById(android.R.id.text1);
			assertEquals("Matti Meikäläinen", first.getText().toString());
			assertEquals(Color.GREEN, first.getCurrentTextColor());
			assertEquals(Color.RED, ((TextView) people.getChildAt(2).findViewById(android.R.id.text1)).getCurrentTextColor());

			((EditText) box.findViewById(R.id.phonebook_searchfield)).setText("Liisa");
			// Typing in the search field selects the matching entry, position 1, once the list is
			// laid out again.
			people.layout(0, 0, 480, 2000);
			assertEquals(1, people.getSelectedItemPosition());

			// An empty message is refused with a toast, and the box stays open.
			box.findViewById(R.id.phonebook_send_button).performClick();
			assertEquals(box.getString(R.string.message_empty), ShadowToast.getTextOfLatestToast());
			assertFalse(box.isFinishing());

			((EditText) box.findViewById(R.id.phonebook_edittext)).setText("Kaikille");
			// With text and nobody ticked, the message goes to everyone and the box finishes. The
			// relayed copy comes back as the only mailbox group.
			box.findViewById(R.id.phonebook_send_button).performClick();
			assertTrue(box.isFinishing());
			TestSupport.waitFor("relayed", () -> AppGlobals.Mailbox.getGroupCount() == 1);
			assertEquals("Kaikille", AppGlobals.Mailbox.getChild(0, 0));

			MailboxActivity box2 = openMailbox().get();
			box2.getActionBar().getTabAt(1).select();
			ListView people2 = (ListView) box2.findViewById(R.id.phonebook_listview);
			TestSupport.waitFor("phonebook", () -> people2.getAdapter() != null);
			// Ticking entry 2 makes the send go out as a single MSGTO whose recipient field is
			// "42,1001".
			people2.setItemChecked(2, true);
			((EditText) box2.findViewById(R.id.phonebook_edittext)).setText("Vain toimistolle");
			box2.findViewById(R.id.phonebook_send_button).performClick();
			TestSupport.waitFor("multicast", () -> server.received("MSGTO").size() == 1);
			assertEquals("42,1001", server.received("MSGTO").get(0)[1]);
		} finally {
			other.stop(0);
		}
	}

	@Test
	public void operatorSettingsAndTheMenuDialogs() throws Exception {
		// These numbers produce the two payment ids shown in the settings dialog.
		AppGlobals.TPM = new TravelPaymentManager(main, 17, 41, 7, "1234567-8");
		MailboxActivity box = openMailbox().get();
		shadowOf(box).clickMenuItem(R.id.action_chauffeursettings);
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals(box.getString(R.string.csettings_tpid, "1234567-8-17-8", "1234567-8-17-42"),
				((TextView) d.findViewById(R.id.chauffeur_travelpaymentid)).getText().toString());
		((EditText) d.findViewById(R.id.chauffeur_cname)).setText("Kuljetus Oy");
		((EditText) d.findViewById(R.id.chauffeur_discount)).setText("5");
		((EditText) d.findViewById(R.id.chauffeur_cemail)).setText("ajot@kuljetus.fi");
		// OK writes the company name, the discount as a number, and the email into client.conf.
		d.findViewById(R.id.chauffeur_okBtn).performClick();
		String saved = new String(Files.readAllBytes(new File(RuntimeEnvironment.getApplication().getFilesDir(), "client.conf").toPath()), "UTF-8");
		assertTrue(saved, saved.contains("\"cCompanyName\": \"Kuljetus Oy\""));
		assertTrue(saved, saved.contains("\"meterDiscount\": 5"));
		assertTrue(saved, saved.contains("\"cEmail\": \"ajot@kuljetus.fi\""));

		shadowOf(box).clickMenuItem(R.id.action_sessioninfo);
		AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
		// The session info names the area database.
		assertTrue(shadowOf(info).getMessage().toString().contains("Aluetietokanta: "));
		ApeLocationService.hasGPSFix = false;
		// Without a fix, the GPS item shows the GPS-not-ok message.
		shadowOf(box).clickMenuItem(R.id.action_gps);
		assertEquals(box.getString(R.string.gps_not_ok), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		shadowOf(box).clickMenuItem(R.id.action_manualsqliteupdate);
		TestSupport.waitFor("full CSV asked", () -> server.received("CSVREQ").size() == 1);
		// The manual update item sends CSVREQ with 1 as its first argument.
		assertEquals("1", server.received("CSVREQ").get(0)[1]);
	}
}
