/*
 * Lists chat rooms, one row per roster, showing name, last message, a time or date stamp, and an
 * avatar, with filtering by name through getFilter. Today's date is formatted once in the
 * constructor as dd/MM/yyyy, and each row shows the time of its last message when that date
 * matches and the date otherwise. The filter copies the list it first sees into mOriginalValues
 * and filters from that copy every time after. publishResults swaps items for the result and
 * refreshes the list.
 */
package com.valrevio.chat;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.valrevio.DataModel.Rosters;
import com.valrevio.zero.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Locale;

@SuppressLint("SimpleDateFormat")
public class ChatRoomsListAdapter extends BaseAdapter implements Filterable {
	String user;
	private Context context;
	private Collection<Rosters> items;
	/**
	 * Fixed at construction, so rows are compared against the day the adapter was created.
	 */
	private String date_today;

	private AQuery aq;

	public ChatRoomsListAdapter(Context context, ArrayList<Rosters> activeRosters) {
		this.context = context;
		this.items = activeRosters;
		
		Calendar c = Calendar.getInstance();
		SimpleDateFormat date_hoy_dirty = new SimpleDateFormat("dd/MM/yyyy");
		date_today = date_hoy_dirty.format(c.getTime());
		aq = new AQuery(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent){
		
		ViewHolder holder;

		if(convertView == null){
			
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.list_cell_chatrooms, parent, false);
			
			holder = new ViewHolder();
			holder.userImage = (ImageView) convertView.findViewById(R.id.cell_image);
			holder.iconImage = (ImageView) convertView.findViewById(R.id.iconoChat);
			holder.userName = (TextView) convertView.findViewById(R.id.cell_name);
			holder.userLastMessage = (TextView) convertView.findViewById(R.id.cell_surname);
			holder.userDate = (TextView) convertView.findViewById(R.id.cell_date);
			
			convertView.setTag(holder);
			
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		
		Rosters entry = (Rosters)getItem(position);
		
		// Each call replaces the field with an AQuery bound to this row's view.
		aq = new AQuery(convertView);
		try {
			
			aq.id(holder.userName).text(entry.get_name());
			
			
			// "in:" and "bn:" messages lose their 3-character prefix and show in bold with the
			// incoming icon. Any other message is shown as is, in the normal face, with the outgoing
			// icon.
			if (entry.get_lastMessage().startsWith("in:")){
				String message = entry.get_lastMessage().substring(3);
				aq.id(holder.userLastMessage).typeface(Typeface.DEFAULT_BOLD).text(message);
				aq.id(holder.iconImage).image(R.drawable.ico_chat_inc);
			}
			else if (entry.get_lastMessage().startsWith("bn:")){
				String message = entry.get_lastMessage().substring(3);
				aq.id(holder.userLastMessage).typeface(Typeface.DEFAULT_BOLD).text(message);
				aq.id(holder.iconImage).image(R.drawable.ico_chat_inc);
			}else{
				aq.id(holder.userLastMessage).typeface(Typeface.DEFAULT).text(entry.get_lastMessage());
				aq.id(holder.iconImage).image(R.drawable.ico_chat_out);
			}
			
			// Expects the date and time separated by a space, such as "dd/MM/yyyy HH:mm", giving
			// the date as element 0 and the time as element 1. A value with no space fails on
			// element 1 and drops into the catch below, leaving the stamp and avatar as they were
			// and then setting the default avatar.
			String[] separated = entry.get_dateLastroster().split(" ");
			String fecha = separated[0];
			String hora = separated[1];
			
			hora = hora.trim();
			separated[1] = hora;
			
			if (fecha.equalsIgnoreCase(date_today)){
				aq.id(holder.userDate).text(hora);
				}else{
					aq.id(holder.userDate).text(fecha);
				}
			
		    String tb = entry.get_filePath();
		    // The string "error" in the file path means no picture, and the default icon is shown.
		    if(tb.trim().equals("error")){
		  	  	aq.id(holder.userImage).image(R.drawable.default_user_icon);
		    }else{
		  	  	
		  	  // Loads the avatar with memory and file caching, target width 0, the default icon as
		  	  // fallback, a fade-in for network loads and an aspect ratio of 1, so the picture is
		  	  // square.
		  	  aq.id(holder.userImage).image(tb, true, true, 0 , R.drawable.default_user_icon, null, AQuery.FADE_IN_NETWORK, 1);
		    }
		    
		} catch (NullPointerException e) {
			aq.id(holder.userImage).image(R.drawable.default_user_icon);
		}catch (Exception e){
			aq.id(holder.userImage).image(R.drawable.default_user_icon);
		}
		
		return convertView;
		
	}

	class ViewHolder{
		ImageView userImage;
		ImageView iconImage;
		TextView userName;
		TextView userLastMessage;
		TextView userDate;	
	}

	@Override
	public int getCount() {
		// A null list counts as empty.
		return items != null ? items.size() : 0;
	}


	@Override
	public Object getItem(int position) {
		// The cast holds because items is only ever assigned an ArrayList, in the constructor or
		// in publishResults.
		return ((ArrayList<Rosters>) items).get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Full list captured on the first filtering pass; later filters search this copy, not the
	 * filtered items.
	 */
	ArrayList<Rosters> mOriginalValues = null;

	@Override
	public Filter getFilter() {
	Filter filter = new Filter() {

	    @Override
	    protected void publishResults(CharSequence constraint, FilterResults results) 
	    {
	        // Null values leave the current list unchanged.
	        if (results.values != null) 
	        {
	            items = (ArrayList<Rosters>) results.values; // has the filtered values
	            notifyDataSetChanged();  // notifies the data with new filtered values
	        }
	    }

	    @Override
	    protected FilterResults performFiltering(CharSequence constraint) {        
	   try {
	            FilterResults results = new FilterResults();        // Holds the results of a filtering operation in values
	            ArrayList<Rosters> FilteredArrList = new ArrayList<Rosters>();

	            // Copied only once, so the full list is kept after items has been replaced by a
	            // filtered subset.
	            if (mOriginalValues == null) 
	            {
	                mOriginalValues = new ArrayList<Rosters>(items); // saves the original data in mOriginalValues
	            }

	            /********
	             * 
	             *  If constraint(CharSequence that is received) is null returns the mOriginalValues(Original) values
	             *  else does the Filtering and returns FilteredArrList(Filtered)  
	             *
	             ********/
	            if (constraint == null || constraint.length() == 0) {

	                // set the Original result to return  
	                results.count = mOriginalValues.size();
	                results.values = mOriginalValues;
	            } 
	            else {
	                // The match is case-insensitive with the default locale and tests for a
	                // substring. For example, "an" keeps "Dan" and "ANNA" but not "Bob".
	                constraint = constraint.toString().toLowerCase(Locale.getDefault());
	                for (int i = 0; i < mOriginalValues.size(); i++) 
	                {
	                    String data = String.valueOf(mOriginalValues.get(i).get_name());
	                    if (data.toLowerCase(Locale.getDefault()).contains(constraint.toString())) { 
	                        FilteredArrList.add(mOriginalValues.get(i));
	                    }
	                }
	                // set the Filtered result to return
	                results.count = FilteredArrList.size();
	                results.values = FilteredArrList;
	            }
	            return results;
	        }catch (Exception e) {
	            e.printStackTrace();
	        }
			// Reached only when filtering throws.
			return null;
     }
  };
  return filter;
 }
}
