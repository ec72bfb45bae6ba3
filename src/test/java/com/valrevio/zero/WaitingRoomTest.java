package com.valrevio.zero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class WaitingRoomTest {

	private final SharedPreferences prefs = Device.app().getSharedPreferences("app_data", 0);
	private final String ana = Device.newNumber();
	private JSONObject anaUser;
	private JSONObject me;

	@Before
	public void multiCallToAna() throws Exception {
		Device.setUp("es", "8934000001", true);
		anaUser = Device.registeredUser("34", ana);
		me = Device.registeredUser("34", Device.newNumber());
		Settings.Secure.putInt(Device.app().getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
		prefs.edit().putString("token", me.getString("token")).putString("normalized_prefix", "34").putString("simSerial", "8934000001")
				.putString("template", "[#CODE#]").commit();
		Device.addContact("Ana", ana);
		Robolectric.buildActivity(MainActivity.class).setup();
		Device.waitFor(() -> com.core.MyActivity.ValreVioUsersList.contains(ana));
	}

	private ActivityController<WaitingRoom> creatorsRoom() {
		Intent room = MultiCallTest.multiCall(MultiCallTest.open(null, 1), "Ana");
		return Robolectric.buildActivity(WaitingRoom.class, room).setup();
	}

	/** The state the list shows for a member: its row item, "0034phone@TAB@status". */
	private static String state(WaitingRoom w, String phone) {
		ListView list = (ListView) w.findViewById(R.id.list);
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			String[] item = ((String) list.getAdapter().getItem(i)).split("@\t@");
			if (item[0].equals("0034" + phone))
				return item[1];
		}
		return null;
	}

	@Test
	public void creatorSeesTheAnswersThenTheCallsAds() throws Exception {
		ActivityController<WaitingRoom> c = creatorsRoom();
		WaitingRoom w = c.get();
		Device.waitFor(() -> "pending".equals(state(w, ana)));
		assertTrue(Device.texts(w.findViewById(R.id.list)).contains(": Ana\n"));
		Device.waitFor(() -> ((TextView) w.findViewById(R.id.chronometer1)).getText().length() > 0);
		Device.post("multicall_status", "token=" + anaUser.getString("token") + "&id_conference="
				+ w.getIntent().getStringExtra("id_conference") + "&status=confirmed");
		Device.waitFor(() -> "confirmed".equals(state(w, ana)));
		Device.waitFor(() -> prefs.getBoolean("from_multi_call", false));

		c.pause().stop();
		c.restart().resume();
		assertEquals(ShowAds.class.getName(), shadowOf(w).getNextStartedActivity().getComponent().getClassName());
		assertTrue(w.isFinishing());
	}

	@Test
	public void creatorIsToldWhenEveryoneDeclined() throws Exception {
		WaitingRoom w = creatorsRoom().get();
		Device.waitFor(() -> "pending".equals(state(w, ana)));
		ShadowAlertDialog.reset();
		Device.post("multicall_status", "token=" + anaUser.getString("token") + "&id_conference="
				+ w.getIntent().getStringExtra("id_conference") + "&status=declined");
		// Another screen's late popup (the dialer's 20 s watchdog) may come in between: look for this one
		Device.waitFor(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.findViewById(R.id.msg_error_llamada) != null
				&& w.getString(R.string.multicall_refused).equals(((TextView) d.findViewById(R.id.msg_error_llamada)).getText().toString())));
	}

	@Test
	public void roomWhoseMembersAllAnsweredEndsAtItsFirstResult() throws Exception {
		Intent room = MultiCallTest.multiCall(MultiCallTest.open(null, 1), "Ana");
		Device.post("multicall_status", "token=" + anaUser.getString("token") + "&id_conference="
				+ room.getStringExtra("id_conference") + "&status=confirmed");
		Robolectric.buildActivity(WaitingRoom.class, room).setup();
		Device.waitFor(() -> prefs.getBoolean("from_multi_call", false));
	}

	@Test
	public void closedRoomStopsAskingForTheAnswers() throws Exception {
		ActivityController<WaitingRoom> c = creatorsRoom();
		ListView list = (ListView) c.get().findViewById(R.id.list);
		Device.waitFor(() -> "pending".equals(state(c.get(), ana)));
		c.pause().stop().destroy();
		Device.waitMillis(1500);
		Object shown = list.getAdapter();
		Device.waitMillis(2500);
		assertSame(shown, list.getAdapter());
	}

	@Test
	public void memberRowsShowTheirOwnNameAndState() {
		String stranger = "0034" + Device.newNumber();
		WaitingRoomListAdapter rows = new WaitingRoomListAdapter(Device.app(),
				new String[] { "0034" + ana + "@\t@confirmed", stranger + "@\t@pending" }, 2);
		ListView parent = new ListView(Device.app());
		View anaRow = rows.getView(0, null, parent);
		assertEquals("Ana", ((TextView) anaRow.findViewById(R.id.cell_name)).getText().toString());
		View strangerRow = rows.getView(1, null, parent);
		assertEquals("no contact shows the number", stranger, ((TextView) strangerRow.findViewById(R.id.cell_name)).getText().toString());

		View reused = rows.getView(1, anaRow, parent);
		assertEquals(stranger, ((TextView) reused.findViewById(R.id.cell_name)).getText().toString());
		assertEquals(stranger, ((TextView) reused.findViewById(R.id.cell_phone)).getText().toString());
		assertEquals(View.GONE, reused.findViewById(R.id.member_status).getVisibility());
	}

	@Test
	public void inviteeOpenedByAPushAcceptsOrDeclines() throws Exception {
		String conference = creatorsRoom().get().getIntent().getStringExtra("id_conference");
		// Ana's phone
		Settings.Secure.putInt(Device.app().getContentResolver(), Settings.Secure.LOCATION_MODE,
				Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
		LocationManager lm = (LocationManager) Device.app().getSystemService(android.content.Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		prefs.edit().putString("token", anaUser.getString("token")).putBoolean("invite_to_multiconf", true)
				.putString("GPSlongitud", "-3.70").putString("GPSlatitud", "40.41").commit();
		Intent push = new Intent(Device.app(), WaitingRoom.class).putExtra("id_conference", conference);
		WaitingRoom w = Robolectric.buildActivity(WaitingRoom.class, push).setup().get();
		Device.waitFor(() -> w.findViewById(R.id.layoutButtonsMultiCall).getVisibility() == View.VISIBLE);
		w.findViewById(R.id.buttonAcceptMultiCall).performClick();
		Device.waitFor(() -> prefs.getBoolean("from_multi_call", false));
		assertEquals(View.GONE, w.findViewById(R.id.layoutButtonsMultiCall).getVisibility());
		JSONObject room = Device.post("get_multicall", "token=" + me.getString("token") + "&id_conference=" + conference);
		assertEquals("confirmed", room.getJSONArray("members").getJSONObject(1).getString("status"));
		// Everyone has answered: the invitee waits 30 s for the call, then the room closes
		Device.waitFor(() -> "confirmed".equals(state(w, ana)));
		Thread.sleep(30500);
		Device.waitFor(() -> w.isFinishing());

		prefs.edit().putBoolean("invite_to_multiconf", true).commit();
		WaitingRoom again = Robolectric.buildActivity(WaitingRoom.class, push).setup().get();
		Device.waitFor(() -> again.findViewById(R.id.layoutButtonsMultiCall).getVisibility() == View.VISIBLE);
		again.findViewById(R.id.buttonDeclineMultiCall).performClick();
		assertTrue(again.isFinishing());
		Device.waitFor(() -> {
			try {
				return Device.post("get_multicall", "token=" + me.getString("token") + "&id_conference=" + conference)
						.getJSONArray("members").getJSONObject(1).getString("status").equals("declined");
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
	}
}
