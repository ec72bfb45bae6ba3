package com.valrevio.zero;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.valrevio.DataModel.Contact;

import edu.mit.mobile.android.imagecache.ImageCache;

import java.util.ArrayList;
import java.util.List;

public class ValreVioContactsListAdapter extends ArrayAdapter<Contact> implements CompoundButton.OnCheckedChangeListener,
		AdapterView.OnItemClickListener, Filterable {

	private List<Contact> contactlist = null;
	private ArrayList<Contact> items;
	LayoutInflater inflater;
	ArrayList<Contact> mOriginalValues = null;
	private Context context;
	/**
	 * Shared by getView and every row listener; it holds whichever contact was rendered or acted
	 * on last.
	 */
	private Contact contact;
	private ImageCache mCache;
	private boolean[] mChecked;  
	/** True while getView sets a row's box, so the box's listener leaves that change alone. */
	private boolean binding;
	CheckBox[] checkBoxArray;
	LinearLayout[] viewArray;
	AQuery aq;
	SharedPreferences settings;
	String numero;
	
	AQuery aqHelper;
	
	public ValreVioContactsListAdapter(Context context,
			ArrayList<Contact> items) {
		super(context, R.layout.list_cell_contacts_select, items);
		this.context = context;
		this.items = items;
		inflater = LayoutInflater.from(context);
		this.contactlist = new ArrayList<Contact>();
		// contactlist is a separate copy, so filtering that replaces items leaves it at the
		// initial contents.
		this.contactlist.addAll(items);
		mCache = ImageCache.getInstance(this.context);
		mCache.setCompressFormat(Bitmap.CompressFormat.PNG);

		// Sized once from the initial count; the checkbox and view arrays share this length.
		mChecked = new boolean[contactlist.size()];
		for (int i = 0; i < mChecked.length; i++) {
			mChecked[i] = false;
		}

		checkBoxArray = new CheckBox[mChecked.length];
		viewArray = new LinearLayout[mChecked.length];
	}

    /**
     * Counts the current, possibly filtered, list rather than the list held by the super class.
     */
    public int getCount() {
        return items.size();
    }
 
    public Contact getItem(int position) {
        return items.get(position);
    }
 
    public long getItemId(int position) {
        // Ids are positions, so they change whenever the list is filtered.
        return position;
    }
 
    /* 
    * here is where each cell its instantiate. it is important to 
    * verify if the cell is being recycled. in case of being your
    * elements reference should be null so its time to create a 
    * new view instance. Otherwise if the View isn't null we 
    * can use that one and just reset its values 
    */
    public View getView(final int position, View convertView, ViewGroup parent) {
       
        View rowView = convertView;
       	if (rowView == null) {
       		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.list_cell_contacts_select, parent, false);
           
            /* 
             * now we create a View.Holder object. 
             * this way when the cell its in display yet, we wont
             * have to search anymore for its components because the
             * View Holder will do it for us
             */
            final ViewHolder viewHolder = new ViewHolder();
            viewHolder.userName = (TextView) rowView.findViewById(R.id.cell_name);
            viewHolder.userPhone = (TextView) rowView.findViewById(R.id.cell_surname);
            viewHolder.userPhoto = (ImageView) rowView.findViewById(R.id.cell_image);
            viewHolder.cBox = (CheckBox) rowView.findViewById(R.id.checkBox1);
            
            // First render of a new row; the shared block after this branch renders it again,
            // along with recycled rows.
            contact = items.get(position);
            
            viewHolder.userName.setText(contact.name());
            if(contact.phones().size()>1){
            	int countPhones = 0;
            	String unUnicoNumero = "";
            	for (int i = 0; i < contact.phones().size(); i++) {
            		if(contact.phones().get(i).isMember()){
            			countPhones++;
            			unUnicoNumero = contact.phones().get(i).getPhone();
            		}
            	}
            	if(countPhones == 1){
            		viewHolder.userPhone.setText(unUnicoNumero);
            	}
            	else{
            		viewHolder.userPhone.setText(R.string.various_phones);
            	}

            }else{
            	numero = contact.anyPhone();
            	viewHolder.userPhone.setText(numero);
            }
            // A URI that trims to "e" loads the cache entry keyed by "e"; any other URI is looked
            // up untrimmed.
            if(contact.imageUri().trim().equals("e")){
            	viewHolder.userPhoto.setImageDrawable(mCache.getDrawable("e"));
            }
            else{
            	viewHolder.userPhoto.setImageDrawable(mCache.getDrawable(contact.imageUri()));
            }
            
            
            viewHolder.cBox.setChecked(contact.isChecked());
           
            // set methods for OnClick events
            viewHolder.cBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {   
               public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {   
                   if (binding)
                	   return;
                   if (isChecked){
                	   try{
                		   // The listener is attached only when the row is first inflated, and
                		   // recycled rows get a new tag, so the contact comes from the checkbox
                		   // tag rather than from the position this listener was created for.
                		   contact =  (Contact) viewHolder.cBox.getTag();
                	   }catch(Exception e){
                		   e.printStackTrace();
                	   }
                       if(contact.phones().size()>1) {
                    	   // The label is shown when a multi-phone contact has zero or several
                    	   // member phones. Example: three phones with one member shows that
                    	   // number and toggles here; two members shows the label and opens the
                    	   // detail screen instead.
                    	   if(viewHolder.userPhone.getText().toString().trim().equals(context.getResources().getString(R.string.various_phones))){
                    		   Intent detailIntent = new Intent(context, ContactDetailMultiCallActivity.class);
                    		   // The context may not be an Activity, and starting an activity from
                    		   // a non-Activity context requires a new task.
                    		   detailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    		   detailIntent.putExtra("contact", contact);
                    		   context.startActivity(detailIntent);

                		   }else{
                		   	// Only member phones take the new state; non-member phones keep
                		   	// theirs.
                		   	for (int i = 0; i < contact.phones().size(); i++) {
                				if(contact.phones().get(i).isMember()){
                					contact.phones().get(i).set_isChecked(buttonView.isChecked());
                				}
                			}
                       		contact.set_isChecked(buttonView.isChecked()); 
                		   }
                       		
                       		}
                       else{
                       		contact.set_isChecked(buttonView.isChecked());
                       }
                   }   
                   else{
		               contact.set_isChecked(buttonView.isChecked());
		   		   }
               }   
           });
            rowView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
     				try{
    					contact = (Contact) viewHolder.cBox.getTag();
    				}catch(Exception e){
    					e.printStackTrace();
    				}
     				if(contact.phones().size()>1){
	                	// Same test as the checkbox listener: the label means the user must pick
	                	// numbers on the detail screen; otherwise a row click just toggles the
	                	// box, which runs that listener.
	                	if(viewHolder.userPhone.getText().toString().trim().equals(context.getResources().getString(R.string.various_phones))){
	                    	Intent detailIntent = new Intent(context, ContactDetailMultiCallActivity.class);
	                   		 detailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	                   		 detailIntent.putExtra("contact", contact);
	                   		 context.startActivity(detailIntent);
	                    }else{
		                   	if(viewHolder.cBox.isChecked()){
		                   		viewHolder.cBox.setChecked(false);
		                   	}
		                   	else{
		                   		viewHolder.cBox.setChecked(true);
		                   	}
	                    }
	                }else{
	                   	if(viewHolder.cBox.isChecked()){
	                   		viewHolder.cBox.setChecked(false);
	                   	}
	                   	else{
	                   		viewHolder.cBox.setChecked(true);
	                   	}
	                }
                                    
            }});

            
            // store the holder with the view.
            rowView.setTag(viewHolder);
            // Newly inflated rows get their tag here; recycled rows get it in the else branch.
            viewHolder.cBox.setTag(items.get(position));
        } else {
            // we've just avoided calling findViewById() on resource every time 
            // just use the viewHolder
        	((ViewHolder) rowView.getTag()).cBox.setTag(items.get(position));
        }
        final ViewHolder holder = (ViewHolder) rowView.getTag();
       
        contact = items.get(position);
        holder.userName.setText(contact.name());
        if(contact.phones().size()>1){
        	int countPhones = 0;
        	String unUnicoNumero = "";
        	for (int i = 0; i < contact.phones().size(); i++) {
        		if(contact.phones().get(i).isMember()){
        			countPhones++;
        			unUnicoNumero = contact.phones().get(i).getPhone();
        		}
        	}
        	if(countPhones == 1){
        		holder.userPhone.setText(unUnicoNumero);
        	}
        	else{
        		holder.userPhone.setText(R.string.various_phones);
        	}

        }else{
        	holder.userPhone.setText(contact.anyPhone());
        }
        // setChecked fires the row's listener, which ignores it while binding, so showing a row
        // neither changes the contact nor opens its detail.
        binding = true;
        holder.cBox.setChecked(contact.isChecked());
        binding = false;
        if(contact.imageUri().trim().equals("e")){
        	holder.userPhoto.setImageDrawable(mCache.getDrawable("e"));
        }
        else{
        	holder.userPhoto.setImageDrawable(mCache.getDrawable(contact.imageUri()));
        }
        
        return rowView;
       	
    }
    
	static class ViewHolder {
		protected TextView userName;
		protected TextView userPhone;
		protected ImageView userPhoto;
		protected CheckBox cBox;
	}

    /**
     * sets the checked state of every item and of their phones
     * @param areChecked the new checked state
     */
	public void checkAll(boolean areChecked) {
		// Walks the whole list as it was built (contactlist, mChecked's length), so a filter on
		// the shown items does not hide any contact from the reset.
		for (int i = 0; i < mChecked.length; i++) {
			mChecked[i] = areChecked;
			if (checkBoxArray[i] != null) { // Checkbox may be null if it was not yet created and would get a NullPointerException.
				checkBoxArray[i].setChecked(areChecked);
			}
			// this line is for save state
			contactlist.get(i).set_isChecked(areChecked);
			// Phone states change only for contacts with more than one phone.
			if(contactlist.get(i).phones().size()>1){
				for (int j = 0; j < contactlist.get(i).phones().size(); j++) {
					contactlist.get(i).phones().get(j).set_isChecked(areChecked);
				}
			}
		}  
		notifyDataSetChanged();
	}

	/**
	 * Writes to the shared contact field, not to the contact behind buttonView.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// this line is for save state
		contact.set_isChecked(buttonView.isChecked());

	}

	public boolean itemIsChecked(int i) {
		// Refreshes the cached flag from the item before returning it.
		mChecked[i] = items.get(i).isChecked();
		return mChecked[i];
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

	}

	@Override
	public Filter getFilter() {
		Filter filter = new Filter() {

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint,
					FilterResults results) {
				// Replacing items changes what getCount and getItem see; the super class keeps the
				// list passed to the constructor.
				if (results.values != null) {
					items = (ArrayList<Contact>) results.values; // has the
																// filtered
																// values
					notifyDataSetChanged(); // notifies the data with new filtered
											// values
				}
			}

			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				try{
					FilterResults results = new FilterResults(); // Holds the
																	// results
																	// of a
																	// filtering
																	// operation in
																	// values
					ArrayList<Contact> FilteredArrList = new ArrayList<Contact>();
	
					if (mOriginalValues == null) {
						// The snapshot is taken once, from the list as it stands at the first
						// filtering, and every later constraint searches it rather than the
						// current filtered list.
						mOriginalValues = new ArrayList<Contact>(items); // saves the original
																// data in
																// mOriginalValues
					}
	
					/********
					 * 
					 * If constraint(CharSequence that is received) is null
					 * returns the mOriginalValues(Original) values else does the
					 * Filtering and returns FilteredArrList(Filtered)
					 * 
					 ********/
					if (constraint == null || constraint.length() == 0) {
	
						// set the Original result to return
						results.count = mOriginalValues.size();
						results.values = mOriginalValues;
					} else {
						// Matching is a case-insensitive substring of the name. Example: "an"
						// matches both "Ana" and "Joan".
						constraint = constraint.toString().toLowerCase();
						for (int i = 0; i < mOriginalValues.size(); i++) {
							// String.valueOf turns a null name into the text "null" instead of
							// throwing.
							String data = String.valueOf(mOriginalValues.get(i).name());
							if (data.toLowerCase().contains(constraint.toString())) {
								FilteredArrList.add(mOriginalValues.get(i));
							}
						}
						// set the Filtered result to return
						results.count = FilteredArrList.size();
						results.values = FilteredArrList;
					}
					return results;
				}catch(Exception e){
					e.printStackTrace();
				}
				return null;
			}
		};
		return filter;
	}


}
