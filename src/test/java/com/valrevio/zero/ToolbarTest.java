/*
 * Opens ContactsActivity and checks its toolbar. tab1, the screen's own tab, has no click
 * listener. tabs 2 to 4 each start Commercials, ChatRooms and Configuration in turn, and nothing
 * else is started.
 */
package com.valrevio.zero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import com.valrevio.chat.ChatRooms;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ToolbarTest {

	@Test
	public void tabsOpenTheirScreensAndTheCurrentOneStays() {
		Device.setUp("es", "8934000001", false);
		ContactsActivity a = Robolectric.buildActivity(ContactsActivity.class).setup().get();
		Toolbar toolbar = (Toolbar) a.findViewById(R.id.toolbar_contactsactivity);
		assertFalse("the screen's own tab", toolbar.findViewById(R.id.tab1).hasOnClickListeners());
		int[] tabs = { R.id.tab2, R.id.tab3, R.id.tab4 };
		// screens is parallel to tabs, so index i pairs a tab with the screen it must start.
		Class<?>[] screens = { Commercials.class, ChatRooms.class, Configuration.class };
		for (int i = 0; i < tabs.length; i++) {
			toolbar.findViewById(tabs[i]).performClick();
			assertEquals(screens[i].getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		}
		// Each click started exactly one activity; after the loop the queue is empty.
		assertNull(shadowOf(a).getNextStartedActivity());
	}
}
