/*
 * Exercises the user's own chat profile and the contact picker over a live chat connection. Each
 * test starts with a signed-in user on ChatRooms and waits until the static
 * MyChatActivity.connection is authenticated. The profile test checks that the nickname and avatar
 * saved in ChatSettings reach the vCard another account loads, and that they come back when the
 * screen reopens. It also checks that a later nickname-only save keeps the avatar. The picker test
 * checks where SelectChatContact routes a member, an unknown number and a contact with two
 * numbers.
 */
package com.valrevio.zero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.core.MyChatActivity;
import com.core.MyDWAvatarAsyncTask;
import com.valrevio.chat.ChatActivity;
import com.valrevio.chat.ChatRooms;
import com.valrevio.chat.ChatSettings;
import com.valrevio.chat.ChatShareActivity;
import com.valrevio.chat.SelectChatContact;

import java.io.File;
import java.io.FileOutputStream;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smackx.packet.VCard;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChatProfileTest {

	private JSONObject me;
	private ChatRooms rooms;

	@Before
	public void chatRooms() throws Exception {
		Device.setUp("es", "8934000001", true);
		me = Device.registeredUser("34", Device.newNumber());
		Device.signIn(me);
		rooms = Robolectric.buildActivity(ChatRooms.class).setup().get();
		// ChatRooms opens the connection on its own schedule; without this wait the first option
		// click could run before any connection exists.
		Device.waitFor(() -> MyChatActivity.connection != null && MyChatActivity.connection.isAuthenticated());
	}

	/** Picks an entry of ChatRooms' options. */
	private Intent option(int item) {
		// The options list is a dialog opened from the header icon. The test relies on item 0
		// starting the profile screen and item 1 starting a share intent.
		rooms.findViewById(R.id.iv_icon).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, item, item);
		return shadowOf(rooms).getNextStartedActivity();
	}

	@Test
	public void profileNicknameAndAvatarGoToTheVCardThatOthersRead() throws Exception {
		// Option 1 shares an invitation whose text begins with the app's intro string.
		assertTrue(option(1).getStringExtra(Intent.EXTRA_TEXT).startsWith(rooms.getString(R.string.ShareValreVioIntroText)));
		ChatSettings profile = Robolectric.buildActivity(ChatSettings.class, option(0)).setup().get();
		((EditText) profile.findViewById(R.id.EditText01)).setText("Zoe");
		// The picture is 30x30, so its width later identifies it when the reopened profile reloads
		// the avatar.
		File picture = new File(Device.app().getCacheDir(), "me.png");
		try (FileOutputStream out = new FileOutputStream(picture)) {
			Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		profile.findViewById(R.id.imageView1).performClick();
		// Answers the image picker that the click launched, returning a file URI as a gallery
		// would.
		shadowOf(profile).receiveResult(shadowOf(profile).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(picture)));
		profile.findViewById(R.id.btnchatsettings).performClick();
		assertEquals(profile.getString(R.string.profile_saved), ShadowToast.getTextOfLatestToast());

		// A second registered account reads the vCard over its own connection, which shows the
		// save reached the server and not only local storage.
		XMPPConnection other = Device.otherPhone(Device.registeredUser("34", Device.newNumber()));
		VCard card = new VCard();
		card.load(other, me.getString("username") + "@chat.server.example");
		assertEquals("Zoe", card.getNickName());
		assertNotNull(card.getAvatar());

		// Reopening the profile must show the saved nickname and the 30-pixel-wide avatar, both
		// read back from what the save stored.
		ChatSettings again = Robolectric.buildActivity(ChatSettings.class, option(0)).setup().get();
		EditText nickname = (EditText) again.findViewById(R.id.EditText01);
		assertEquals("Zoe", nickname.getText().toString());
		assertEquals(30, ((BitmapDrawable) ((ImageView) again.findViewById(R.id.imageView1)).getDrawable()).getBitmap().getWidth());
		nickname.setText("Leo");
		again.findViewById(R.id.btnchatsettings).performClick();
		VCard changed = new VCard();
		changed.load(other, me.getString("username") + "@chat.server.example");
		// Disconnecting before the assertions means a failing check still closes the second
		// account's connection.
		other.disconnect();
		assertEquals("Leo", changed.getNickName());
		// Saving only a new nickname must leave the avatar untouched, so its hash still matches
		// the first card's.
		assertEquals(card.getAvatarHash(), changed.getAvatarHash());

		String[] path = new String[1];
		// The avatar download reports through onResultOK. The one-element array lets the anonymous
		// subclass hand the path back to the test, which polls it until set.
		new MyDWAvatarAsyncTask(Device.app(), me.getString("username") + "@chat.server.example", MyChatActivity.connection) {
			@Override
			protected void onResultOK(String avatarPath) {
				path[0] = avatarPath;
			}
		}.exec();
		Device.waitFor(() -> path[0] != null);
		assertTrue(new File(path[0]).exists());
	}

	@Test
	public void pickingAContactOpensItsChatOrTheInvitation() throws Exception {
		String ana = Device.newNumber();
		Device.registeredUser("34", ana);
		Device.addContact("Ana", ana);
		Device.addContact("Bob", "600777888");
		// Dora has two numbers, so picking her opens the contact detail instead of a chat.
		Device.addContact("Dora", "600777881", "600777882");
		rooms.findViewById(R.id.imgIcoChat).performClick();
		SelectChatContact select = Robolectric.buildActivity(SelectChatContact.class, shadowOf(rooms).getNextStartedActivity())
				.setup().get();
		ListView list = (ListView) select.findViewById(R.id.contacts_chat_list_view);
		// Rows load asynchronously, and the test doesn't assume their order, so it scans the names
		// below to find each contact's position.
		Device.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
		int ana0 = -1, bob = -1, dora = -1;
		for (int i = 0; i < 3; i++) {
			View row = list.getAdapter().getView(i, null, list);
			String name = ((TextView) row.findViewById(R.id.cell_name)).getText().toString();
			if (name.equals("Ana")) {
				ana0 = i;
				assertEquals("members are marked", View.VISIBLE, row.findViewById(R.id.za_user_image).getVisibility());
			}
			if (name.equals("Bob"))
				bob = i;
			if (name.equals("Dora"))
				dora = i;
		}
		list.performItemClick(null, ana0, ana0);
		assertEquals(ChatActivity.class.getName(), shadowOf(select).getNextStartedActivity().getComponent().getClassName());
		list.performItemClick(null, dora, dora);
		// The detail screen is looked for among the application's starts, not the picker's.
		Intent detail = shadowOf(Device.app()).getNextStartedActivity();
		assertEquals(ContactDetailActivity.class.getName(), detail.getComponent().getClassName());
		// The pick also sets fromChat in app_data.
		assertTrue(Device.app().getSharedPreferences("app_data", 0).getBoolean("fromChat", false));

		// Bob's number belongs to no registered user, so picking him opens the invitation screen.
		list.performItemClick(null, bob, bob);
		Intent invite = shadowOf(select).getNextStartedActivity();
		assertEquals(ChatShareActivity.class.getName(), invite.getComponent().getClassName());
		ChatShareActivity share = Robolectric.buildActivity(ChatShareActivity.class, invite).setup().get();
		share.findViewById(R.id.invite_button).performClick();
		assertEquals(Intent.ACTION_SEND, shadowOf(share).getNextStartedActivity().getAction());
		share.findViewById(R.id.buttonCall).performClick();
		// The call button asks for a rating; accepting it must open the store page for this
		// package.
		AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
		rate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Device.waitFor(() -> true);
		assertEquals("market://details?id=com.valrevio.zero", shadowOf(share).getNextStartedActivity().getDataString());
	}
}
