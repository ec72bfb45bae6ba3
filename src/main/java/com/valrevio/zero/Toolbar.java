/*
 * Custom bar that inflates four tabs. It reads the tab_id attribute to find the current screen's
 * tab, which gets its active icon and no click action. Each other tab starts its screen when
 * tapped.
 */
package com.valrevio.zero;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valrevio.chat.ChatRooms;

/**
 * Barra de pestañas de las pantallas principales (layout navbar). El atributo tab_id marca la
 * pestaña de la pantalla que la contiene; las demás abren su pantalla.
 */
public class Toolbar extends LinearLayout {

	/**
	 * The three arrays are parallel: index i gives a tab's view id, its active icon and the screen
	 * it opens.
	 */
	private static final int[] TABS = { R.id.tab1, R.id.tab2, R.id.tab3, R.id.tab4 };
	private static final int[] ACTIVE = { R.drawable.menu1active, R.drawable.menu2active, R.drawable.menu3active, R.drawable.menu4active };
	private static final Class<?>[] SCREENS = { PhoneActivity.class, Commercials.class, ChatRooms.class, Configuration.class };

	public Toolbar(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.navbar, this, true);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Toolbar);
		// tab_id counts from 1. The default 0 matches no tab, so all four stay clickable. For
		// example, tab_id 2 marks tab2 with menu2active and gives it no listener.
		int current = a.getInt(R.styleable.Toolbar_tab_id, 0);
		// The typed array is recycled as soon as the value is read.
		a.recycle();
		for (int i = 0; i < TABS.length; i++) {
			TextView tab = (TextView) findViewById(TABS[i]);
			final Class<?> screen = SCREENS[i];
			if (i + 1 == current)
				tab.setCompoundDrawablesWithIntrinsicBounds(0, ACTIVE[i], 0, 0);
			else
				tab.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Each tap starts a new instance of the target screen.
						getContext().startActivity(new Intent(getContext(), screen));
					}
				});
		}
	}
}
