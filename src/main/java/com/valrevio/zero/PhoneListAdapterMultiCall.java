/*
 * Adapter for multicall phone rows, each with a checkbox whose state is read from and written to
 * the row's Phone. It recycles row views and rebinds the checkbox listener each time.
 */
package com.valrevio.zero;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.valrevio.DataModel.Phone;

import java.util.ArrayList;

/**
 * Los teléfonos de un contacto para la multillamada; marcar uno lo elige (Phone.set_isChecked).
 */
public class PhoneListAdapterMultiCall extends ArrayAdapter<Phone> {

	public PhoneListAdapterMultiCall(Context context, ArrayList<Phone> phones) {
		super(context, R.layout.list_cell_phones_multicall, phones);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		if (rowView == null)
			rowView = LayoutInflater.from(getContext()).inflate(R.layout.list_cell_phones_multicall, parent, false);
		final Phone phone = getItem(position);
		((TextView) rowView.findViewById(R.id.cell_phone2)).setText(phone.getPhone());
		CheckBox check = (CheckBox) rowView.findViewById(R.id.checkBox2);
		// The old listener is removed before setChecked, so restoring the state of a recycled row
		// does not write into the phone that row showed before.
		check.setOnCheckedChangeListener(null);
		check.setChecked(phone.is_isChecked());
		// The new listener writes to this position's phone only.
		check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				phone.set_isChecked(isChecked);
			}
		});
		return rowView;
	}
}
