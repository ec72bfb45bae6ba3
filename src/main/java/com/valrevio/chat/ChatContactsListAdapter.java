/*
 * List adapter for chat contacts showing each Contact's name, a single phone or a "various phones"
 * label, a member badge and a cached avatar. items is the list currently shown. The Filter
 * snapshots it into mDatacopy on first use, then searches that snapshot by lower-cased name, swaps
 * items for the result and refreshes the view.
 */
package com.valrevio.chat;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.valrevio.DataModel.Contact;
import com.valrevio.zero.R;

import edu.mit.mobile.android.imagecache.ImageCache;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ChatContactsListAdapter extends BaseAdapter implements Filterable {

	private Context context;

	private ArrayList<Contact> items;
	
	ArrayList<Contact> mDatacopy = null;

	private List<Contact> contactlist = null;
	
	String numero;
	
	LayoutInflater inflater;

	AQuery za;
	SharedPreferences settings;
	AQuery aq;
	ImageView userPhoto;
	private ImageCache mCache;

	/**
	 * items keeps the caller's list object itself, so outside changes to it show up on the next
	 * redraw until a filter replaces it. contactlist is a separate copy.
	 */
	public ChatContactsListAdapter(Context context, ArrayList<Contact> list) {

		this.context = context;
		this.items = list;
		inflater = LayoutInflater.from(context);
		this.contactlist = new ArrayList<Contact>();
		this.contactlist.addAll(list);
		
		mCache = ImageCache.getInstance(this.context);
		mCache.setCompressFormat(Bitmap.CompressFormat.PNG);
	}

	public int getCount() {
		return items.size();
	}

	public Object getItem(int position) {
		return items.get(position);
	}

	/**
	 * The position doubles as the id, so ids change whenever filtering removes rows.
	 */
	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled rows are reused. Every view is looked up and overwritten on each call, so no
		// stale text, badge or avatar remains.
		if (convertView == null) {
			LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = vi.inflate(R.layout.list_cell_chat_contacts, parent, false);
		}
		TextView cellName = (TextView) convertView.findViewById(R.id.cell_name);
		TextView cellSurname = (TextView) convertView.findViewById(R.id.cell_surname);
		ImageView cellimage = (ImageView) convertView.findViewById(R.id.za_user_image);
		userPhoto = (ImageView) convertView.findViewById(R.id.cell_image);
		Contact the_contact = items.get(position);
		cellName.setText(the_contact.name());
		if (the_contact.phones().size() > 1) {
			cellSurname.setText(R.string.various_phones);
		} else {
				numero = the_contact.anyPhone();
				cellSurname.setText(numero);

		}

		// Any exception from isMember hides the badge instead of failing the row.
		try {
			if (the_contact.isMember() ) {
				cellimage.setVisibility(View.VISIBLE);
			} else {
				cellimage.setVisibility(View.INVISIBLE);
			}
		} catch (NullPointerException nfe) {
			cellimage.setVisibility(View.INVISIBLE);
			nfe.printStackTrace();
		} catch (Exception e) {
			cellimage.setVisibility(View.INVISIBLE);
			e.printStackTrace();
		}

		// A trimmed uri of "e" looks up the key "e". Any other uri is passed untrimmed as the
		// cache key.
		if (the_contact.imageUri().trim().equals("e")) 
			userPhoto.setImageDrawable(mCache.getDrawable("e"));
		else 
			userPhoto.setImageDrawable(mCache.getDrawable(the_contact.imageUri()));
			
		
		return convertView;
	}

	public Filter getFilter() {

		Filter filter = new Filter() {
			@SuppressWarnings("unchecked")
			protected void publishResults(CharSequence constraint, FilterResults results) {
				// Null values leave the current list shown and skip the refresh.
				if (results.values != null) {// can be null
					items = (ArrayList<Contact>) results.values;
					notifyDataSetChanged();
				}
			}

			protected FilterResults performFiltering(CharSequence constraint) {

				try {
					FilterResults filterResults = new FilterResults();
					ArrayList<Contact> FilteredArrList = new ArrayList<Contact>();

					// The snapshot is taken once, from whatever items holds at the first filter
					// call. Later calls never refresh it from items.
					if (mDatacopy == null) {
						// saves the original data
						mDatacopy = new ArrayList<Contact>(items);
					}

					

					// A null or empty query returns the snapshot itself, restoring the full list.
					if (constraint == null || constraint.length() == 0) {
						filterResults.count = mDatacopy.size();
						filterResults.values = mDatacopy;

					} else {
						constraint = constraint.toString().toLowerCase(Locale.getDefault());
						// For example, query "AN" becomes "an" and keeps names such as "Joanna". A
						// null name becomes the text "null" via String.valueOf and is matched as
						// such.
						for (int i = 0; i < mDatacopy.size(); i++) {
							
							String data =  String.valueOf(mDatacopy.get(i).name());

							if (data.toLowerCase(Locale.getDefault()).contains(constraint.toString())) {
								FilteredArrList.add(mDatacopy.get(i));
							}
						}
						// set the Filtered result to return
						filterResults.count = FilteredArrList.size();
						filterResults.values = FilteredArrList;

					}

					return filterResults;

				} catch (Exception ex) {
					try {
						ex.printStackTrace();
						return null;
					} catch (Exception ex2) {
						ex2.printStackTrace();
						return null;
					}

				}
			}
		};

		return filter;
	}

}
