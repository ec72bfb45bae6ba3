/*
 * Backs the contacts ListView. Each row shows a name, either its single phone or a various-phones
 * label, a member badge, and a photo from ImageCache keyed by imageUri(). getView reads from
 * items, and the Filter swaps items for a name-filtered list. The first filtering snapshots the
 * current rows in mOriginalValues, so an empty query restores them.
 */
package com.valrevio.zero;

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

import edu.mit.mobile.android.imagecache.ImageCache;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ContactsListAdapter extends BaseAdapter implements Filterable {

	/**
	 * Initially the caller's own list, so show_ok refilling activeContact changes what this
	 * adapter shows; publishResults later replaces it with filter output.
	 */
	private ArrayList<Contact> items;
	private Context context;
	LayoutInflater inflater;
	ImageView userPhoto;
	
	private ImageCache mCache;
	private List<Contact> contactlist = null;
	
	
	SharedPreferences settings;
	AQuery za;
	AQuery aq;
	String numero;

	public ContactsListAdapter(Context context, ArrayList<Contact> items) {
		super();
		this.context = context;
		this.items = items;
		inflater = LayoutInflater.from(context);

		contactlist = new ArrayList<Contact>();
		contactlist.addAll(items);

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
	 * The id is the row position, so it refers to a different contact after filtering.
	 */
	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, final ViewGroup parent) {
		View rowView = convertView;

		// Reuses the recycled row when given. Otherwise it inflates one without attaching, since
		// the ListView adds the row itself.
		if (rowView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.list_cell_contacts, parent,
					false);
		}

		TextView userName = (TextView) rowView.findViewById(R.id.cell_name);
		TextView userPhone = (TextView) rowView.findViewById(R.id.cell_surname);
		ImageView userValrevio = (ImageView) rowView
				.findViewById(R.id.za_user_image);
		userPhoto = (ImageView) rowView.findViewById(R.id.cell_image);

		
		
		
		Contact contact = items.get(position);
		userName.setText(contact.name());

		// More than one phone shows the various_phones string; otherwise anyPhone() is shown.
		if (contact.phones().size() > 1) {
			userPhone.setText(R.string.various_phones);
		} else {
			numero = contact.anyPhone();
			userPhone.setText(numero);
		}

		try {
			// INVISIBLE rather than GONE keeps the badge's space in the row; any exception from
			// isMember() also hides it.
			if (contact.isMember()) {
				userValrevio.setVisibility(View.VISIBLE);
			} else{
				userValrevio.setVisibility(View.INVISIBLE);
			}
			
		} catch (NullPointerException e) {
			userValrevio.setVisibility(View.INVISIBLE);
			e.printStackTrace();
		} catch (Exception e) {
			userValrevio.setVisibility(View.INVISIBLE);
			e.printStackTrace();
		}

		// A URI that trims to "e" is looked up as exactly "e", so surrounding spaces do not change
		// that cache key; any other URI string is used as the key.
		if(contact.imageUri().trim().equals("e")){
			userPhoto.setImageDrawable(mCache.getDrawable("e"));
		}
		else{
			userPhoto.setImageDrawable(mCache.getDrawable(contact.imageUri()));
		}
		
		return rowView;
	}
	
	
	
	/**
	 * Snapshot of items taken at the first filtering; every later query searches it rather than
	 * the current items.
	 */
	ArrayList<Contact>mOriginalValues = null;
	
	public Filter getFilter() {
		
		Filter filter = new Filter() {
			
			@Override
			
		    protected void publishResults(CharSequence constraint, FilterResults results) {
				
		    	// Null values leave the current rows unchanged.
		    	if (results.values != null){
		    		items = (ArrayList<Contact>) results.values;
		    		notifyDataSetChanged();
		    	}
				
		    }

			@Override

			protected FilterResults performFiltering(CharSequence constraint) {
				try {
					FilterResults results = new FilterResults();
					ArrayList<Contact> FilteredArrList = new ArrayList<Contact>();

					if (mOriginalValues == null) {
						mOriginalValues = new ArrayList<Contact>(items); // saves
																// the
																// original
																// data in
																// mOriginalValues
					}

					// An empty query returns the snapshot itself, so items becomes
					// mOriginalValues.
					if (constraint == null || constraint.length() == 0) {
						
						// set the Original result to return  
		                  results.count = mOriginalValues.size();
		                  results.values = mOriginalValues;
		                   
					} 
					else {
						
						// Case-insensitive substring match on name() in the default locale: "an"
						// matches both "Ana" and "Juan". A null name becomes the text "null".
						constraint = constraint.toString().toLowerCase(Locale.getDefault());

						for (int i = 0; i < mOriginalValues.size(); i++) {
							
							
							
							String data = String.valueOf(mOriginalValues.get(i).name());
							
							if (data.toLowerCase(Locale.getDefault()).contains(constraint.toString())) {
								FilteredArrList.add(mOriginalValues .get(i));                                                                                                
							} // if
						} // for

						results.count = FilteredArrList.size();
						results.values = FilteredArrList;

					} // else
					return results;
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}
			}

		};

		
		
		return filter;
	}
}
