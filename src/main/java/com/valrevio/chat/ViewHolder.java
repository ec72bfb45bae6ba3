/*
 * Groups the views of one chat list row, plus an int row type, in package-private fields.
 */
package com.valrevio.chat;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

class ViewHolder {

	TextView txtrostername;
	TextView txtmessage;
	LinearLayout layout_item;
	ImageView imagecontact;
	ImageView imagemessage;
	TextView txthourdate;
	public int type;
	ImageView imgtick;
	TextView namecontact;
}
