package com.valrevio.zero;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.valrevio.chat.ChatRooms;

/**
 * Barra de pestañas de las pantallas principales (layout navbar). El atributo tab_id marca la
 * pestaña de la pantalla que la contiene; las demás abren su pantalla.
 */
public class Toolbar extends LinearLayout {

	private static final int[] TABS = { R.id.tab1, R.id.tab2, R.id.tab3, R.id.tab4 };
	private static final Class<?>[] SCREENS = { PhoneActivity.class, Commercials.class, ChatRooms.class, Configuration.class };

	public Toolbar(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.navbar, this, true);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Toolbar);
		int current = a.getInt(R.styleable.Toolbar_tab_id, 0);
		a.recycle();
		for (int i = 0; i < TABS.length; i++) {
			View tab = findViewById(TABS[i]);
			final Class<?> screen = SCREENS[i];
			tab.setSelected(i + 1 == current);
			if (i + 1 != current)
				tab.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Context ctx = getContext();
						Intent intent = new Intent(ctx, screen);
						intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						ctx.startActivity(intent);
						if (ctx instanceof Activity)
							((Activity) ctx).overridePendingTransition(0, 0);
					}
				});
		}
	}
}
