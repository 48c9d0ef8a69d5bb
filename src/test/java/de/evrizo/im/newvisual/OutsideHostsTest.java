/*
 * Runs end-to-end jobs whose outgoing HTTP and HTTPS requests must reach the local gate server's
 * web side. The tests cover a photo sent in a chat, a support log upload, a link preview title, a
 * sign-in page for the 'G' transport, and a contact added to that account by bare name.
 * chatWithBob and signInCarol build the shared starting state, with Alice in a chat that Bob
 * opened, or Carol signed in and connected. fetch reads back what the server serves, so uploads
 * are checked byte for byte. tearDown closes the transport, Bob's socket and the server, then
 * marks the app as exiting so the next test in this JVM keeps the database open.
 */
package de.evrizo.im.newvisual;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import de.evrizo.im.base.ExitApplicationProcessor;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.newvisual.model.SimpleIconifiedText;
import de.evrizo.im.util.managers.DialogManager;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.im.visual.PhoneMainActivity;
import de.evrizo.im.visual.SplashActivity;
import de.evrizo.impluslite.R;
import gate.GateServer;

/**
 * Jobs that reach hosts the code names (build/hosts maps them to loopback): the gate stand-in's HTTP
 * side answers on 80 and HTTPS on 443, so these tests stay in this one class.
 */
@RunWith(RobolectricTestRunner.class)
public class OutsideHostsTest {

	/**
	 * The app signs in as ALICE; BOB is the other client in the chat tests.
	 */
	private static final String ALICE = "alice@example.org", BOB = "bob@example.org";

	private GateServer gate;
	/**
	 * Bob's raw socket, set only by chatWithBob and closed in tearDown.
	 */
	private Socket bob;

	@After
	public void tearDown() throws Exception {
		// Teardown order: the app's transport first, then Bob's socket, then the server.
		IMplusApp.getTransport().stopTransport(false);
		if (bob != null) bob.close();
		if (gate != null) gate.stop();
		// the next test goes on in this JVM: no exit at Robolectric's onTerminate, whose threads would close the shared database
		ReflectionHelpers.setField(ExitApplicationProcessor.getInstance(), "exitState", true);
	}

	@Test
	public void photoFromChatIsUploadedAndItsLinkReachesContact() throws Exception {
		// Fixed ports 80 and 443 are used so URLs with no port reach this server. Port 0 would
		// pick a free port instead.
		gate = GateLogon.startGate(80, 443);
		ChatFragmentActivity chat = chatWithBob("Hi Alice");

		// attach → a picture, which the picker hands back
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// The storage permission is granted first so the attach action goes on to the source
		// dialog.
		assertTrue(shadowOf(chat).clickMenuItem(R.id.menuAttach));
		ListView sources = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		// Picks the first entry of the attach-source list, which then starts the picker for a
		// result.
		sources.performItemClick(sources.getAdapter().getView(0, null, sources), 0, 0);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// Builds a small blank 64×48 PNG in memory. The same bytes are later compared with what
		// the link serves.
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", png);
		File photo = new File(chat.getCacheDir(), "photo.png");
		Files.write(photo.toPath(), png.toByteArray());
		// Delivers the file URI as the result of the pending picker request, as a real picker
		// would.
		shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(photo)));

		// Bob gets the link, and it serves the photo
		Pattern link = Pattern.compile("https://upload\\.example/files/\\d+/photo\\.png");
		String[] url = new String[1];
		// Scans the lines the gate sent to Bob for the upload link. The != null check only stores
		// the match in url[0] and is always true once find succeeds.
		assertTrue(GateLogon.until(() -> gate.sent().stream().anyMatch(l -> {
			Matcher m = link.matcher(l);
			return l.startsWith("Msg tr(J) lgn(" + BOB + ") id(" + ALICE + ")") && m.find() && (url[0] = m.group()) != null;
		})));
		// The served bytes must equal the uploaded PNG exactly, so any re-encoding or truncation
		// fails here.
		assertArrayEquals(png.toByteArray(), fetch(url[0], null));
	}

	@Test
	public void supportUploadsLogAndOpensFormWithItsUrl() throws Exception {
		gate = GateLogon.startGate(80, 443);
		AccountsFragmentActivity accounts = Robolectric.buildActivity(AccountsFragmentActivity.class).setup().get();
		// The support button is on the About dialog, which opens from this menu item.
		assertTrue(shadowOf(accounts).clickMenuItem(R.id.menuAbout));
		ShadowDialog.getLatestDialog().findViewById(R.id.support).performClick();

		Intent[] form = new Intent[1];
		// The form opens only after the log upload finishes on another thread, so the
		// started-activity queue is polled.
		assertTrue(GateLogon.until(() -> (form[0] = shadowOf(accounts).getNextStartedActivity()) != null));
		assertEquals(Intent.ACTION_VIEW, form[0].getAction());
		String page = form[0].getDataString();
		assertTrue(page, page.startsWith("https://www.support.example/en/support_device/support_form_android.php?"));
		// The log's address travels to the form as the gzlog_url query parameter.
		String log = Uri.parse(page).getQueryParameter("gzlog_url");
		assertTrue(log, log.matches("https://www\\.support\\.example/files/\\d+/implus_android_log\\.gz"));
		// The served file is gzip-compressed. Unpacking it and finding the upload's own log line
		// shows the current log was sent.
		String text = new String(new GZIPInputStream(new ByteArrayInputStream(fetch(log, null))).readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(text.contains("Uploading logs to support servers"));
	}

	@Test
	public void youtubeLinkPreviewShowsTitleOfTheVideo() throws Exception {
		gate = GateLogon.startGate(80, 443);
		ChatFragmentActivity chat = chatWithBob("Look https://www.youtube.com/watch?v=a1B2c3D4e5F");
		// The preview text expected is built from the video id in the link.
		assertTrue(GateLogon.until(() -> ChatHistoryTest.findText(chat.getWindow().getDecorView(), "Video a1B2c3D4e5F") != null));
	}

	@Test
	public void googleAccountSignsInAndLogsOnWithIssuedTokens() throws Exception {
		gate = GateLogon.startGate(80, 443);
		GtalkConfActivity conf = signInCarol();
		// the gate checked the tokens the sign-in issued
		String tokens = "accessToken=" + SettingsManager.getAccesToken("gtalk_accestoken", "carol@gmail.com") + "&refreshToken="
				+ SettingsManager.getRefreshToken("gtalk_refreshtoken", "carol@gmail.com");
		// The tokens saved under these keys must also appear in the Login command the account sent
		// to the gate.
		assertTrue(gate.received().stream().anyMatch(l -> l.startsWith("Login tr(G) lgn(carol@gmail.com)") && l.contains(tokens)));
		// The configuration screen must show the signed-in login after receiving the sign-in
		// result.
		assertEquals("carol@gmail.com", ((TextView) conf.findViewById(R.id.login)).getText().toString());
	}

	@Test
	public void contactAddedToGoogleAccountByNameAloneGetsTheMailDomain() throws Exception {
		gate = GateLogon.startGate(80, 443);
		signInCarol();
		PhoneMainActivity home = Robolectric.buildActivity(PhoneMainActivity.class).setup().get();
		// Adds the contact through the Contacts tab's own menu handler.
		ContactListTest.contactsTab(home).onOptionsItemSelected(new RoboMenuItem(R.id.menuAddContact));
		AddContactActivity add = Robolectric.buildActivity(AddContactActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		((EditText) add.findViewById(R.id.addid)).setText("dave");
		((EditText) add.findViewById(R.id.addname)).setText("Dave");
		add.findViewById(R.id.add_contact_btn).performClick();
		// The bare name "dave" must reach the gate with the account's mail domain appended, and
		// with the typed nickname.
		assertTrue(GateLogon.until(() -> gate.received().contains("Add tr(G) id(dave@gmail.com) lgn(carol@gmail.com) nick(Dave)")));
	}

	/** From the services grid: Google, sign in, the page names the account "carol" and allows; the account logs on. */
	private GtalkConfActivity signInCarol() throws Exception {
		TransportsGridActivity grid = Robolectric.buildActivity(TransportsGridActivity.class).setup().get();
		GridView gv = grid.findViewById(R.id.fragment_web_transports_grid_view_bottom);
		int g = 0;
		while (((SimpleIconifiedText) gv.getAdapter().getItem(g)).getCharKey() != 'G') g++;
		gv.performItemClick(gv.getAdapter().getView(g, null, gv), g, g);
		GtalkConfActivity conf = Robolectric.buildActivity(GtalkConfActivity.class, shadowOf(grid).getNextStartedActivity())
				.setup().get();
		conf.findViewById(R.id.login_button).performClick();
		Intent signIn = shadowOf(conf).getNextStartedActivity();
		// The sign-in screen is built from the intent the configuration screen started.
		GoogleOauth2Activity oauth = Robolectric.buildActivity(GoogleOauth2Activity.class, signIn).setup().get();

		// the user names the account on the sign-in page and allows; its result goes to the screen's WebViewClient
		WebView web = oauth.findViewById(R.id.webview);
		// The test reads the sign-in page straight from the server instead of rendering it in the
		// WebView.
		String url = shadowOf(web).getLastLoadedUrl();
		// Takes the first form action attribute on the page.
		Matcher action = Pattern.compile("action=\"([^\"]+)\"").matcher(new String(fetch(url, null), StandardCharsets.UTF_8));
		assertTrue(action.find());
		// The action is resolved against the page URL so a relative action still works.
		String done = new URL(new URL(url), action.group(1)).toString();
		// Posting the form with the account name and approval returns a page whose title carries
		// the sign-in result.
		Matcher title = Pattern.compile("<title>(.*)</title>").matcher(new String(fetch(done, "account=carol&approve=true"),
				StandardCharsets.UTF_8));
		assertTrue(title.find());
		// Passes that title to the screen's WebViewClient through a WebView subclass whose
		// getTitle returns it, as if the page had loaded.
		shadowOf(web).getWebViewClient().onPageFinished(new WebView(oauth) {
			@Override
			public String getTitle() {
				return title.group(1);
			}
		}, done);

		// the account is saved and logs on at the gate
		assertTrue(GateLogon.until(oauth::isFinishing));
		// The sign-in screen must close with RESULT_OK before its result intent is handed on.
		assertEquals(Activity.RESULT_OK, shadowOf(oauth).getResultCode());
		// Saving the account starts its logon, so the test waits until the 'G' account is
		// connected.
		assertTrue(GateLogon.until(() -> IMplusApp.getTransport().isConnected('G', "carol@gmail.com")));
		// Returns the sign-in result to the configuration screen under the intent that started the
		// sign-in, so the two match.
		shadowOf(conf).receiveResult(signIn, Activity.RESULT_OK, shadowOf(oauth).getResultIntent());
		return conf;
	}

	/** Alice logs on, Bob writes to her from his client, which stays signed in, and she opens the chat from her home screen. */
	private ChatFragmentActivity chatWithBob(String text) throws Exception {
		// Bob is in Alice's list before she logs on, and he signs in and writes only after she is
		// connected.
		gate.addContact('J', ALICE, BOB, "Bob", "Friends");
		GateLogon.logOn(ALICE);
		bob = GateLogon.otherClient(gate, BOB);
		GateLogon.send(bob, "Msg tr(J) lgn(" + BOB + ") id(" + ALICE + ") text(" + text + ") msgId(B1)");
		Intent home = shadowOf(Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get())
				.getNextStartedActivity();
		PhoneMainActivity main = Robolectric.buildActivity(PhoneMainActivity.class, home).setup().get();
		// Bob's message must have opened exactly one dialog, whose key then tells the chat tab
		// which conversation to show.
		assertTrue(GateLogon.until(() -> DialogManager.getOpenedDialogsCount() == 1));
		Bundle b = new Bundle();
		b.putString("DIALOG_ID", DialogManager.getDialogs().values().iterator().next().getDialogKey());
		// Switching to the chat tab starts the chat screen, which is then built from that intent.
		main.setTab("chat", b);
		return Robolectric.buildActivity(ChatFragmentActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	/** The body a GET, or a POST of the form, answers. */
	private static byte[] fetch(String url, String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		if (form != null) {
			// A non-null form turns the request into a POST carrying the form bytes as the body.
			c.setDoOutput(true);
			try (OutputStream out = c.getOutputStream()) {
				out.write(form.getBytes(StandardCharsets.UTF_8));
			}
		}
		// Uses the URL as the failure message, and any status other than 200 fails the test.
		assertEquals(url, 200, c.getResponseCode());
		return c.getInputStream().readAllBytes();
	}
}
