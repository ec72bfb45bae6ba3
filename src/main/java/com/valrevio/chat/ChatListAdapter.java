/*
 * Renders a conversation's messages, picking one of six row layouts per message through
 * getItemViewType and filling the rows in getView. The constructor first puts three status icons
 * into a shared image cache under string keys, and getView reads them back to mark each text,
 * image or contact row as pending, sent, or sent and received. A message whose text starts with
 * "in:" or "bn:" is drawn as a left-aligned incoming bubble with the prefix removed, and any other
 * message as a right-aligned outgoing bubble. Image and contact rows load their pictures through
 * AQuery, while audio, video and location rows are inflated but not filled.
 */
package com.valrevio.chat;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.BitmapAjaxCallback;
import com.valrevio.DataModel.RostersItems;
import com.valrevio.zero.R;

import edu.mit.mobile.android.imagecache.ImageCache;

import java.util.ArrayList;

public class ChatListAdapter extends BaseAdapter 
{
	private Context mContext;
	private LayoutInflater inflater;
	private ArrayList<RostersItems> items;
	/**
	 * Image cache obtained through ImageCache.getInstance; it holds the three status icons that
	 * getView looks up by key.
	 */
	private ImageCache mCache;
	private AQuery aq;
	/**
	 * Overwritten at the start of every getView call with a new object, then handed to that row's
	 * bubble layout.
	 */
	private LinearLayout.LayoutParams params;

	public ChatListAdapter (Context context, ArrayList<RostersItems> rosterItems)throws Exception 
	{
		mContext = context;
		inflater = LayoutInflater.from(mContext);	
		items = rosterItems;	
		mCache = ImageCache.getInstance(mContext);
		// Cached drawables are set to be compressed as PNG.
		mCache.setCompressFormat(Bitmap.CompressFormat.PNG);
		aq = new AQuery(context);
		
		// Only "simpletick" is tested, and its presence is taken to mean all three icons are
		// cached, so the three puts below must stay together in this block.
		if (mCache.getDrawable("simpletick")== null)
		{
			  final Bitmap bitmapsimpletick = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.simpletick);
			  Drawable simpletick = new BitmapDrawable(bitmapsimpletick);
			  mCache.putDrawable("simpletick", simpletick);
			  
			  final Bitmap bitmapdobletick = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.dobletick);
			  Drawable dobletick = new BitmapDrawable(bitmapdobletick);
			  mCache.putDrawable("dobletick", dobletick);
			  
			  final Bitmap bitmapclockico = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.icoclock);
			  Drawable clockico = new BitmapDrawable(bitmapclockico);
			  mCache.putDrawable("clockico", clockico);
		}
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) 
	{
		return items.get(position);
	}

	@Override
	public long getItemId(int position) 
	{
		// The id is the position, so ids are not stable when the list contents change.
		return position;
	}	
	
	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		final ViewHolder holder;
		View v = convertView;
		int type = getItemViewType(position);
		// A new LayoutParams object per call because setLayoutParams keeps the object it is given;
		// reusing one instance would let later rows change the margins of rows already bound.
		params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		
		//LOAD DATA
		RostersItems entry = (RostersItems)getItem(position);
		
		// A new row inflates the layout for its type and caches its child views in a ViewHolder
		// stored as the view's tag. A recycled view reuses that holder, which matches the type
		// because getViewTypeCount and getItemViewType are overridden, so the list only recycles
		// rows of the same type.
		if (v == null) 
		{
			holder = new ViewHolder();
			if (type == 0) //TEXT
			{
				v = inflater.inflate(R.layout.list_cell_chat_text, null);
				holder.layout_item =(LinearLayout) v.findViewById(R.id.layout_item);
				holder.txtrostername = (TextView) v.findViewById(R.id.roster_name);
				holder.txtmessage = (TextView) v.findViewById(R.id.message_text);
				holder.txthourdate = (TextView) v.findViewById(R.id.message_hour);
				holder.imgtick = (ImageView) v.findViewById(R.id.tick);
			}
			else if (type == 1) //AUDIO
			{
				// Audio, video and location rows set no holder fields, and their fill branches
				// below are empty.
				v = inflater.inflate(R.layout.list_cell_chat_audio, null);
			}
			else if (type == 2) //VIDEO
			{
				v = inflater.inflate(R.layout.list_cell_chat_video, null);
			}
			else if (type == 3) //IMAGE
			{
				v = inflater.inflate(R.layout.list_cell_chat_image, null);
				holder.layout_item =(LinearLayout) v.findViewById(R.id.layout_item);
				holder.txtrostername = (TextView) v.findViewById(R.id.roster_name);
				holder.imagemessage = (ImageView) v.findViewById(R.id.message_image);
				holder.txthourdate = (TextView) v.findViewById(R.id.message_hour);
				holder.imgtick = (ImageView) v.findViewById(R.id.tick);
			}
			else if (type == 4) //LOCATION
			{
				v = inflater.inflate(R.layout.list_cell_chat_location, null);
			}
			else if (type == 5) //CONTACT
			{
				v = inflater.inflate(R.layout.list_cell_chat_contact, null);
				holder.layout_item =(LinearLayout) v.findViewById(R.id.layout_item);
				holder.txtrostername = (TextView) v.findViewById(R.id.roster_name);
				holder.namecontact = (TextView) v.findViewById(R.id.message_text);
				holder.imagecontact = (ImageView) v.findViewById(R.id.imageContact);
				holder.txthourdate = (TextView) v.findViewById(R.id.message_hour);
				holder.imgtick = (ImageView) v.findViewById(R.id.tick);
			}
			
			// The type is stored with the holder, alongside the view, as the tag.
			holder.type = type;
			v.setTag(holder);
		} 
		else 
		{
			holder = (ViewHolder) v.getTag();
		}
		
		if (entry != null)
		{
			if (type == 0) //TEXT **************************
			{
				String message = "";
				// If get_message throws, the stack trace is printed and message keeps its empty
				// default; a null result is also turned into "" on the next line, so startsWith
				// below never sees null.
				try { message = entry.get_message();}catch(Exception e){e.printStackTrace();}
				
				if (message == null){message = "";}
				
				//IF IS INCOMING
				if (message.startsWith("in:") || message.startsWith("bn:"))
				{
					message = message.substring(3);
					
					holder.layout_item.setBackgroundResource(R.drawable.incoming);
					params.gravity = Gravity.LEFT;
					params.rightMargin = 100;
					params.topMargin = 10;
					params.leftMargin = 0;
				}
				//IF IS OUTCOMING
				else
				{
					holder.layout_item.setBackgroundResource(R.drawable.outcoming);
					params.gravity = Gravity.RIGHT;
					params.rightMargin = 0;
					params.topMargin = 10;
					params.leftMargin = 100;
				}
				
				holder.layout_item.setLayoutParams(params);
				
				holder.txtmessage.setText(message);
				// The name field shows the numeric roster id as text.
				holder.txtrostername.setText(String.valueOf(entry.get_idRoster()));
				holder.txthourdate.setText(entry.get_date());
				
				// Sent and not received shows simpletick, sent and received shows dobletick, and
				// any entry not marked sent shows clockico, even if it is marked received.
				if (entry.is_isSent() == true && entry.is_isReceived() == false)
					holder.imgtick.setImageDrawable(mCache.getDrawable("simpletick"));
				else if (entry.is_isSent() == true && entry.is_isReceived() == true)
					holder.imgtick.setImageDrawable(mCache.getDrawable("dobletick"));
				else
					holder.imgtick.setImageDrawable(mCache.getDrawable("clockico"));
			}//**************************
			
			else if (type == 1) //AUDIO **************************
			{
				
			}
			else if (type == 2) //VIDEO **************************
			{
				
			}
			else if (type == 3) //IMAGE **************************
			{
				String message = "";
				String filepath = "";
				try { message = entry.get_message(); filepath = entry.get_filepath();}catch(Exception e){e.printStackTrace();}
				
				if (message == null){message = "";}
				
				if (filepath == null){filepath = "";}
				
				//IF IS INCOMING
				if (filepath.startsWith("in:") || filepath.startsWith("bn:"))
				{
					filepath = filepath.substring(3);
				}
				
				if (filepath.startsWith("Image:"))
				{
					filepath = filepath.substring(6);
				}
				
				// Bubble direction comes from the message text, not from the path prefix checked
				// above.
				if (message.startsWith("in:") || message.startsWith("bn:"))
				{
					message = message.substring(3);
					
					holder.layout_item.setBackgroundResource(R.drawable.incoming);
					params.gravity = Gravity.LEFT;
					params.rightMargin = 100;
					params.topMargin = 10;
					params.leftMargin = 0;
				}
				//IF IS OUTCOMING
				else
				{
					holder.layout_item.setBackgroundResource(R.drawable.outcoming);
					params.gravity = Gravity.RIGHT;
					params.rightMargin = 0;
					params.topMargin = 10;
					params.leftMargin = 100;
				}
				
				holder.layout_item.setLayoutParams(params);
			
				// AQuery loads the path with memory and file caching on, a target width of 220 and
				// fallback id 0.
				aq.id(holder.imagemessage).image(filepath, true, true, 220, 0);
				
				
				holder.txtrostername.setText(String.valueOf(entry.get_idRoster()));
				holder.txthourdate.setText(entry.get_date());
				
				if (entry.is_isSent() == true && entry.is_isReceived() == false)
					holder.imgtick.setImageDrawable(mCache.getDrawable("simpletick"));
				else if (entry.is_isSent() == true && entry.is_isReceived() == true)
					holder.imgtick.setImageDrawable(mCache.getDrawable("dobletick"));
				else
					holder.imgtick.setImageDrawable(mCache.getDrawable("clockico"));
				
			}//**************************
			else if (type == 4) //LOCATION **************************
			{
				
			}
			else if (type == 5) //CONTACT **************************
			{
				String name = "";
				String filepath = "";
				// For contacts the message text is the contact's name and the file path is the
				// picture. Unlike image rows, no prefixes are removed from this path.
				try { name = entry.get_message(); filepath = entry.get_filepath();}catch(Exception e){e.printStackTrace();}
				
				if (name == null){name = "";}
				
				if (filepath == null){filepath = "";}
				
				////IF IS INCOMING
				if (name.startsWith("in:") || name.startsWith("bn:"))
				{
					name = name.substring(3);
					
					holder.layout_item.setBackgroundResource(R.drawable.incoming);
					params.gravity = Gravity.LEFT;
					params.rightMargin = 100;
					params.topMargin = 10;
					params.leftMargin = 0;
				}
				//IF IS OUTCOMING
				else
				{
					holder.layout_item.setBackgroundResource(R.drawable.outcoming);
					params.gravity = Gravity.RIGHT;
					params.rightMargin = 0;
					params.topMargin = 10;
					params.leftMargin = 100;
				}
				
				holder.layout_item.setLayoutParams(params);
				
				holder.namecontact.setText(name);
				
				holder.txtrostername.setText(String.valueOf(entry.get_idRoster()));
				holder.txthourdate.setText(entry.get_date());
				
				if (entry.is_isSent() == true && entry.is_isReceived() == false)
					holder.imgtick.setImageDrawable(mCache.getDrawable("simpletick"));
				else if (entry.is_isSent() == true && entry.is_isReceived() == true)
					holder.imgtick.setImageDrawable(mCache.getDrawable("dobletick"));
				else
					holder.imgtick.setImageDrawable(mCache.getDrawable("clockico"));
				
		        // A ratio of Float.MAX_VALUE is AQuery's setting for keeping the image's own
		        // aspect ratio. The result is cached in memory and on file, and vcardico is shown
		        // if the load fails.
		        BitmapAjaxCallback cb = new BitmapAjaxCallback();
		        cb.url(filepath).ratio( Float.MAX_VALUE );
		        cb.fileCache(true);
		        cb.memCache(true);        
		        cb.fallback(R.drawable.vcardico);	        
		        aq.id(holder.imagecontact).image(cb);
			}//**************************
		}
		
		return v;  
	}

	@Override
	public int getViewTypeCount () {
	    // Must equal the number of distinct values getItemViewType returns (0 to 5); a new message
	    // type needs both changed.
	    return 6; //TYPES: TEXT, AUDIO, VIDEO, IMAGE, LOCATION, CONTACT
	}

	@Override
	public int getItemViewType (int position) {
	    // Type 0, text, is also the result when is_isText is false but none of the other flags is
	    // set.
	    int type = 0;
	    
	    
		RostersItems entry = (RostersItems)getItem(position);
		
		// The text flag wins: an entry marked text is type 0 whatever its other flags. Otherwise
		// the first true flag in the order audio, video, image, location, contact sets the type.
		if (!entry.is_isText()){
			if (entry.is_isAudio()){
				type = 1;
			}else if (entry.is_isVideo()){
				type = 2;
			}else if (entry.is_isImage()){
				type = 3;
			}else if (entry.is_isLocation()){
				type = 4;
			}else if (entry.is_isContact()){
				type = 5;
			}
		}

	    return type;
	}
}
