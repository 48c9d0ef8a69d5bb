package de.evrizo.im.newvisual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.Socket;
import java.nio.file.Files;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import de.evrizo.im.base.ExitApplicationProcessor;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.util.avatars.AvatarManager;
import de.evrizo.im.util.avatars.AvatarPathHelper;
import de.evrizo.im.visual.PhoneMainActivity;
import de.evrizo.impluslite.R;
import gate.GateServer;

/** Avatars through the gate stand-in's HTTP side: a contact's picture shows in the list; the user's own goes up. */
@RunWith(RobolectricTestRunner.class)
public class AvatarTest {

	private static final String ALICE = "alice@example.org", BOB = "bob@example.org";

	private GateServer gate;
	private Socket bob;

	@After
	public void tearDown() throws Exception {
		IMplusApp.getTransport().stopTransport(false);
		// the next test goes on in this JVM: no exit at Robolectric's onTerminate, whose threads would close the shared database
		ReflectionHelpers.setField(ExitApplicationProcessor.getInstance(), "exitState", true);
		if (bob != null) bob.close();
		if (gate != null) gate.stop();
	}

	@Test
	public void contactAvatarIsFetchedAndShownInContactRow() throws Exception {
		gate = GateLogon.startGate();
		gate.addContact('J', ALICE, BOB, "Bob", "Friends");
		bob = GateLogon.otherClient(gate, BOB);
		// Bob sets a 64 x 32 red picture from his own client
		HttpPost post = new HttpPost("http://127.0.0.1:" + gate.getHttpPort() + "/gate/upload_avatar");
		MultipartEntity form = new MultipartEntity();
		form.addPart("userfile", new ByteArrayBody(png(Color.RED), "image/png", "bob.png"));
		form.addPart("tr", new StringBody("J"));
		form.addPart("lgn", new StringBody(BOB));
		form.addPart("sid", new StringBody(gate.sessionIds().get(0)));
		post.setEntity(form);
		assertEquals(200, new DefaultHttpClient().execute(post).getStatusLine().getStatusCode());

		PhoneMainActivity home = Robolectric.buildActivity(PhoneMainActivity.class).setup().get();
		GateLogon.logOn(ALICE);
		ContactsFragment contacts = null;
		for (Object f : home.getSupportFragmentManager().getFragments()) {
			if (f instanceof ContactsFragment) contacts = (ContactsFragment) f;
		}
		ListView list = contacts.getListView();
		// the row's avatar turns from the default into Bob's 2:1 picture at the row's size
		assertTrue(GateLogon.until(() -> hasSize(avatarOf(list, "Bob"), AvatarManager.AVATAR_W_H)));
		assertTrue(gate.received().contains("AvatarReq tr(J) id(" + BOB + ") lgn(" + ALICE + ")"));
		// made from the fetched picture: the stored file is red
		Bitmap stored = BitmapFactory.decodeFile(AvatarPathHelper.getAvatarPath(BOB, 'J').first);
		assertEquals(Color.RED, stored.getPixel(stored.getWidth() / 2, stored.getHeight() / 2));
	}

	@Test
	public void ownAvatarPickedOnAccountScreenGoesToGate() throws Exception {
		gate = GateLogon.startGate();
		GateLogon.logOn(ALICE);
		Intent edit = new Intent(IMplusApp.getInstance(), SkypeConfigurationActivity.class).putExtra("trtoconfigure", "J")
				.putExtra("accnametoconfigure", ALICE).putExtra("lgntoconfigure", ALICE);
		SkypeConfigurationActivity screen = Robolectric.buildActivity(SkypeConfigurationActivity.class, edit).setup().get();
		// "Tap to change the avatar" → the menu → Gallery
		screen.findViewById(R.id.avatar_changehint).performClick();
		ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		int gallery = 0;
		while (((MenuItem) menu.getAdapter().getItem(gallery)).getItemId() != R.id.menuContextManageAvatar_Gallery) gallery++;
		menu.performItemClick(menu.getAdapter().getView(gallery, null, menu), gallery, gallery);
		ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		// the gallery returns a 64 x 32 blue picture
		File picture = new File(screen.getCacheDir(), "picked.png");
		Files.write(picture.toPath(), png(Color.BLUE));
		shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));

		// the stand-in takes it for the account and announces its hash
		assertTrue(GateLogon.until(() -> gate.sent().stream().anyMatch(l -> l.startsWith("AvatarHash tr(J) lgn(" + ALICE + ") id(" + ALICE
				+ ") hash(") && !l.endsWith("hash()"))));
		// the client fetches it back and the account screen shows it
		ImageView shown = screen.findViewById(R.id.avatar);
		assertTrue(GateLogon.until(() -> hasSize(shown.getDrawable(), 64)));
		Bitmap stored = BitmapFactory.decodeFile(AvatarPathHelper.modifyFilePath(1, AvatarPathHelper.getAvatarPath(ALICE, 'J').first));
		int p = stored.getPixel(32, 16);
		assertTrue(Integer.toHexString(p), Color.blue(p) > 200 && Color.red(p) < 60 && Color.green(p) < 60);
	}

	/** A 64 x 32 PNG in one colour. */
	private static byte[] png(int color) {
		Bitmap b = Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/** Whether d is a 2:1 picture of this width rather than a default avatar. */
	private static boolean hasSize(Drawable d, int width) {
		if (!(d instanceof BitmapDrawable) || d == AvatarManager.AVATAR_DEF || d == AvatarManager.AVATAR_DEF_BIG) return false;
		Bitmap b = ((BitmapDrawable) d).getBitmap();
		return b.getWidth() == width && b.getHeight() == width / 2;
	}

	/** The avatar drawable of the contact row showing this nick, as the list draws it. */
	private static Drawable avatarOf(ListView list, String nick) {
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, list);
			ImageView avatar = row.findViewById(R.id.contact_avatar);
			TextView name = row.findViewById(R.id.contact_nick);
			if (avatar != null && name != null && nick.contentEquals(name.getText())) return avatar.getDrawable();
		}
		return null;
	}
}
