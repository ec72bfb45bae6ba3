/*
 * Adapter that shows each phone number in a row, with a marker image that is visible only for
 * ValreVio members. It recycles row views.
 */
package com.valrevio.zero;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.valrevio.DataModel.Phone;

import java.util.ArrayList;

/**
 * Los teléfonos de un contacto, cada uno con la marca de usuario ValreVio.
 */
public class PhoneListAdapter extends ArrayAdapter<Phone> {

	public PhoneListAdapter(Context context, ArrayList<Phone> phones) {
		super(context, R.layout.list_cell_phones, phones);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		// A recycled row is reused and only its contents are reset.
		if (rowView == null)
			rowView = LayoutInflater.from(getContext()).inflate(R.layout.list_cell_phones, parent, false);
		Phone phone = getItem(position);
		((TextView) rowView.findViewById(R.id.cell_phone)).setText(phone.getPhone());
		// INVISIBLE instead of GONE keeps the image's space, so rows stay aligned.
		rowView.findViewById(R.id.za_phone_image).setVisibility(phone.isMember() ? View.VISIBLE : View.INVISIBLE);
		return rowView;
	}
}
