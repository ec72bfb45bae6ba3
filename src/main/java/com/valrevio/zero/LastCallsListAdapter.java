package com.valrevio.zero;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import edu.mit.mobile.android.imagecache.ImageCache;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists call entries from a JSONArray whose objects carry "call_to", "call_date", "photo_uri" and
 * "name". The shared fields hold only the row currently being bound.
 */
public class LastCallsListAdapter extends BaseAdapter{

	private Context context;
    private JSONArray items;
    private JSONObject item;
    private ImageView contactPhoto;
    private TextView contactName, contactPhone, callTime;
    private String name, number, date, photo_uri;
    
    private ImageCache mCache;
    
    private String date_today;

	/**
	 * Leaves context, items and the cache unset. Only the two-argument constructor prepares them
	 * and today's date.
	 */
	public LastCallsListAdapter() {		
	}
	
	public LastCallsListAdapter(Context context,JSONArray items) {
		this.context = context;
		this.items = items;
		// Obtenemos la fecha de hoy
		Calendar c = Calendar.getInstance();
		// Computed once per adapter in dd/MM/yyyy, so rows are compared against the day the
		// adapter was built, not the day they are drawn.
		SimpleDateFormat date_hoy_dirty = new SimpleDateFormat("dd/MM/yyyy", Locale.UK);
		this.date_today = date_hoy_dirty.format(c.getTime());

		// load cache
		mCache = ImageCache.getInstance(context);

		// set image compression
		mCache.setCompressFormat(Bitmap.CompressFormat.PNG);
	}
	
	@Override
	public int getCount() {
		return items.length();
	}

	@Override
	public Object getItem(int position) {
		// Returns null when the entry at this position is not a JSON object.
		JSONObject object = null; 
		try {
			object = items.getJSONObject(position);
		} catch (JSONException e) {
			 
		}
		return object;
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so it changes if items are reordered.
		return position;
	}

	@Override
	public View getView(int position, final View convertView, ViewGroup parent) {
		
		View rowView = convertView;
		
		// These fields are shared across rows. Resetting them first means a key that fails to load
		// shows as empty rather than the previous row's value.
		name = "";
		number = "";
		date = "";
		photo_uri = "";
        
        if (convertView == null) {
	        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        	rowView = inflater.inflate(R.layout.list_cell_lastcalls, parent, false);
        	
        	// configure view holder
 		   	ViewHolder viewHolder = new ViewHolder();
 		   	viewHolder.contactPhoto = (ImageView) rowView.findViewById(R.id.contact_image);
            viewHolder.contactName = (TextView) rowView.findViewById(R.id.contact_name);
            viewHolder.contactPhone = (TextView) rowView.findViewById(R.id.contact_phone);
            viewHolder.callTime = (TextView) rowView.findViewById(R.id.call_time);
 		   	// A missing date or photo reads as ""; a failure on another key skips the remaining
 		   	// keys, which stay "".
 		   	try {
 				this.item = items.getJSONObject(position);
					
 				this.number = this.item.getString("call_to");
 				this.date = this.item.optString("call_date");
 				this.photo_uri = this.item.optString("photo_uri");
 				this.name = item.getString("name");
				
 			} catch (JSONException e) {
 				e.printStackTrace();
 			} catch (NullPointerException e) {
 				e.printStackTrace();
 	        } catch (Exception e) {
 				e.printStackTrace();
 			}
        	
        	// Si existe nombre
 			if(this.name != null){
 				// A non-blank name takes precedence over the number. A blank one shows the unknown
 				// string.
 				if(this.name.trim().equals("")){
 					viewHolder.contactName.setText(R.string.unknown);
 				}else{
 					viewHolder.contactName.setText(this.name);
 				}
 			}else{ // Si no existe nombre
 				if(this.number != null && !this.number.equals("")){ // Nombre con telefono
 					viewHolder.contactName.setText(this.number);
 				}else{ // Si no hay telefono
 					viewHolder.contactName.setText(R.string.unknown);
 				}
 			}
 			
 			// Si existe un telefono
 			if(this.number != null && !this.number.trim().equals(""))
 				viewHolder.contactPhone.setText(this.number);
            else // Si no existe telefono
            	viewHolder.contactPhone.setText(R.string.unknown);
 			
            // cargamos la imagen si es que existe
            if (this.photo_uri != null && !this.photo_uri.trim().equals("") // si la cadena no es nula ni vacia
            		&& !this.photo_uri.trim().equals("e") // si la cadena es diferente a "e"
            		&& !this.photo_uri.trim().equals("null") // si la cadena es diferente a "null"
            		) {
 				// Only a photo_uri that is not blank, "e" or "null" reaches here. When the cache
 				// has nothing for it, the entry keyed "e" is shown instead.
 				Drawable ctc_pic = mCache.getDrawable(this.photo_uri);
 				if (ctc_pic != null) {
 					viewHolder.contactPhoto.setImageDrawable(mCache.getDrawable(this.photo_uri));
 				} else {
 					viewHolder.contactPhoto.setImageDrawable(mCache.getDrawable("e"));
 				}
         	} else {
         		viewHolder.contactPhoto.setImageDrawable(mCache.getDrawable("e"));
 			}

 			// Separamos la cadena
 			String[] separated = (this.date.toString() + " ").split(" ", -1); // a date alone gets an empty time
 			String fecha = separated[0];
 			separated[1] = separated[1].trim();
 			String hora = separated[1];
 			
 			// Calls from today show only their time part. Older calls show only their date part,
 			// which must match dd/MM/yyyy to count as today.
 			if(fecha.equalsIgnoreCase(this.date_today)){
 				viewHolder.callTime.setText(hora);
 	        } else {
 	        	viewHolder.callTime.setText(fecha);
 	        }
        } else {
        	
        	// set reference to UI
            contactPhoto = (ImageView) rowView.findViewById(R.id.contact_image);
            // Recycled row: the views are looked up again and bound with the same rules as a fresh
            // row.
            contactName = (TextView) rowView.findViewById(R.id.contact_name);
            contactPhone = (TextView) rowView.findViewById(R.id.contact_phone);
            callTime = (TextView) rowView.findViewById(R.id.call_time);
        	
            // load data from json object
 		   	try {
 				this.item = items.getJSONObject(position);
					
 				this.number = this.item.getString("call_to");
 				this.date = this.item.optString("call_date");
 				this.photo_uri = this.item.optString("photo_uri");
 				this.name = item.getString("name");
				
 			} catch (JSONException e) {
 				e.printStackTrace();
 			} catch (NullPointerException e) {
 				e.printStackTrace();
 	        } catch (Exception e) {
 				e.printStackTrace();
 			}

            // Si existe nombre
 			if(this.name != null){
 				if(this.name.trim().equals("")){
 					contactName.setText(R.string.unknown);
 				}else{
 					contactName.setText(this.name);
 				}
 			}else{ // Si no existe nombre
 				if(this.number != null && !this.number.equals("")){ // Nombre con telefono
 					contactName.setText(this.number);
 				}else{ // Si no hay telefono
 					contactName.setText(R.string.unknown);
 				}
 			}
 			
 			// Si existe un telefono
 			if(this.number != null && !this.number.trim().equals(""))
 				contactPhone.setText(this.number);
            else // Si no existe telefono
            	contactPhone.setText(R.string.unknown);
 			
            // cargamos la imagen si es que existe
            if (this.photo_uri != null && !this.photo_uri.trim().equals("") // si la cadena no es nula ni vacia
            		&& !this.photo_uri.trim().equals("e") // si la cadena es diferente a "e"
            		&& !this.photo_uri.trim().equals("null") // si la cadena es diferente a "null"
            		) {
 				Drawable ctc_pic = mCache.getDrawable(this.photo_uri);
 				if (ctc_pic != null) {
 					contactPhoto.setImageDrawable(mCache.getDrawable(this.photo_uri));
 				} else {
 					contactPhoto.setImageDrawable(mCache.getDrawable("e"));
 				}
         	} else {
         		contactPhoto.setImageDrawable(mCache.getDrawable("e"));
 			}

 			// Separamos la cadena
 			String[] separated = (this.date.toString() + " ").split(" ", -1); // a date alone gets an empty time
 			String fecha = separated[0];
 			separated[1] = separated[1].trim();
 			String hora = separated[1];
 			
 			if(fecha.equalsIgnoreCase(this.date_today)){
 		        	callTime.setText(hora);
 	        } else {
 	        	callTime.setText(fecha);
 	        }
 			
        } 
		
		return rowView;

	}
	
	/** ultra viewholder */
    class ViewHolder {  
    	ImageView    contactPhoto;
    	TextView     contactName; 
    	TextView     contactPhone; 
    	TextView     callTime; 
    }   

}
