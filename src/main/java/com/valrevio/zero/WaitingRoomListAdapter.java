/*
 * Fills waiting-room list rows from strings that each carry a phone number and a status, looking
 * up a contact name for the leading rows. getView splits each item and hands the number to
 * cargacontacto, which gets a cursor from searchContactPhoto, writes the name into the row, then
 * sets the status icon or spinner. cargacontacto writes through the userName field, so it must run
 * only after getView has bound that field to the current row.
 */
package com.valrevio.zero;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.BadParcelableException;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * This class is custom adapter for the waiting room list
 */
public class WaitingRoomListAdapter extends BaseAdapter
{
	private LayoutInflater inflater;
	private Context context;
	private String[] items;
	/** Only rows before itemsNumber get a name lookup. */
	private int itemsNumber;
	private ContentResolver cr;
	
	private TextView userName;
	private TextView userPhone;
	private ImageView userStatus;
	private ProgressBar progressBar;
	
	private SharedPreferences settings;
	/**
	 * Joined with "#" and "@" it forms the row separators "#\t#" and "@\t@" that getView splits
	 * on.
	 */
	private char separator = '\t';
	private Cursor cur;
	private String[] phoneNum;
	private String name;
	
	public WaitingRoomListAdapter(Context context, String [] items, int num_items)
	{
		this.context = context;
		this.items = items;
		this.cr = context.getContentResolver();
		
		inflater = LayoutInflater.from(context);		
		
		// Rows at or past this index get no contact lookup, so with num_items 0 no row does.
		this.itemsNumber = num_items;	
	}
	
	public int getCount()
	{
		return this.items.length;
	}

	public Object getItem(int position)
	{
		return this.items[position];
	}

	public long getItemId(int position)
	{
		return position;
	}

	/**
	 * Every row is filled, a recycled convertView included.
	 */
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		View rowView = convertView;
		
	      if (convertView == null) {
	        inflater = (LayoutInflater) context
	            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        rowView = inflater.inflate(R.layout.list_cell_multicall, parent, false);
	      }
	      
	      userName = (TextView)rowView.findViewById(R.id.cell_name);
	      userPhone = (TextView)rowView.findViewById(R.id.cell_phone);
	      userStatus = (ImageView)rowView.findViewById(R.id.member_status);
	      progressBar = (ProgressBar) rowView.findViewById(R.id.progressBar1);
	      
	      // Example: "0034600111222@\t@pending#\t#x" gives item_orig[0]
	      // "0034600111222@\t@pending", then item ["0034600111222", "pending"]; an item without
	      // "@\t@" yields one part, and reading item[1] below throws.
	      String [] item_orig = items[position].split("#" + separator + "#");      
	      String [] item = item_orig[0].split("@" + separator + "@");
	      
	      // Cell contact search
			if(position < itemsNumber)
			{  

				// Rows at or past itemsNumber skip this block, so their name and phone views keep
				// whatever text the recycled view or layout holds.
				if(item[0] != null)
				{
			   
			   try
				 {
			    	 //Cargamos el nombre del contacto
			    	cargacontacto( String.valueOf(item[0]) );  			    	
			    	userPhone.setText(String.valueOf (item[0]) );
				 }
				 catch (IllegalStateException e) 
				 {	 
					e.printStackTrace();
			             
				 } catch (IllegalArgumentException e) {
					e.printStackTrace();
			             
				} catch (NullPointerException e) {
					e.printStackTrace();
			        
				} catch (SecurityException e) {
					e.printStackTrace();
			    
				} catch (BadParcelableException e) {
					e.printStackTrace();
			    
				}				
				 
			   }
			}
			        
	       //item[1] --> Pending, confirmed or declined
	      if(item[1].toString() != null)
	      {
	    	  // "pending" shows the icon and progress bar as the layout defines them.
	    	  if(item[1].trim().equals("pending"))
	    	  {
	    		  // Each known status sets both views, so a recycled row is reset; any other
	    		  // status leaves them as the reused view had them.
	    		  userStatus.setVisibility(View.GONE);
	    		  progressBar.setVisibility(View.VISIBLE);
	    	  }
	    	  else if(item[1].trim().equals("confirmed"))
	    	  {
	    		  userStatus.setBackgroundResource(R.drawable.tick);
	    		  userStatus.setVisibility(View.VISIBLE);	    		  
	    		  progressBar.setVisibility(View.INVISIBLE);
	    	  }
	    	  else if(item[1].trim().equals("declined"))
	    	  {
	    		  userStatus.setBackgroundResource(R.drawable.cross);
	    		  userStatus.setVisibility(View.VISIBLE);
	    		  progressBar.setVisibility(View.INVISIBLE);	    		 
	    	  }

	      }     
	      
	      return rowView;
	}
	
public void cargacontacto(String phone)
{
	
	Cursor pCur = searchContactPhoto(phone);
	
	int i = 0;
	
	int pCount = pCur.getCount();
	
	// Array para la información de los teléfonos
	phoneNum = new String[pCount];
	
	while (pCur.moveToNext()) 
	{
		 phoneNum[i] = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
		 name = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
		 
		 i=i+1;										
	}
	
	pCur.close();
	
	// name stays null when no row matched or the last row had no display name; the label then
	// falls back to the number, or to the unknown string when the number is blank.
	if(name != null) {							
		if(name.trim().equals("")){
			userName.setText("admin");
		} else {
			userName.setText(name.toString());
		}
		
		// Reset so the next call, which may find no rows, does not reuse this contact's name.
		name = null;
	}
	else { 
		if(phone!= null && !phone.trim().equals("")){
			userName.setText(phone.toString());               
		} else {
			userName.setText(R.string.unknown);
		}
		
		name = null;
	}	
}

public Cursor searchContactPhoto (String number){

	settings = context.getSharedPreferences("app_data", Context.MODE_PRIVATE);
	String normalized_prefix = settings.getString("normalized_prefix", "");
	
	String prefix = "00" + normalized_prefix;
	int tamTotal = number.length();
	int tamPrefix = prefix.length();
	// Strips as many leading characters as "00" plus normalized_prefix has, assuming the number
	// starts with it; a shorter number makes substring throw. Example: prefix "34" and
	// "0034600111222" give number2 "600111222", then tried as "600111222", "0034600111222",
	// "+34600111222", "34600111222".
	String number2 = number.substring(tamPrefix,  tamTotal);

	// Spaces are removed from the stored number (data1) before comparing, so "600 111 222"
	// matches.
	cur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, 
			"replace(data1, ' ','') = ?", new String[]{number2}, null);
	
	int pCount = cur.getCount();
	
	if(pCount == 0) {
		cur.close();
		cur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, 
		"replace(data1, ' ','') = ?", 
		new String[]{ "00" + normalized_prefix + number2 }, null);
		
		if(cur.getCount() == 0) {
			cur.close();
			cur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, 
			"replace(data1, ' ','') = ?", 
			new String[]{ "+" + normalized_prefix + number2 }, null);
			
			if(cur.getCount() == 0) {
				cur.close();
				cur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, 
				"replace(data1, ' ','') = ?", 
				new String[]{ normalized_prefix + number2 }, null);
				
				// The last query's cursor is returned even when empty; the caller reads and closes
				// it.
				cur.getCount();
			}
		}		
	}
  	
	return 	cur;			     
}


	
	
}//Fin clase WaitingRoomListAdapter
