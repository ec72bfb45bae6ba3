/*
 * Lists call records held in a JSONArray, one row per object. Each row shows campaign_name, then
 * call_to with either the time of call_date, when that date is today, or the date itself. The
 * company_logo image is shown from the shared ImageCache if cached. Otherwise a DownloadTask
 * fetches it, stores it in the cache, and sets it only if the row still carries that URL as its
 * tag.
 */
package com.valrevio.zero;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import edu.mit.mobile.android.imagecache.ImageCache;
import edu.mit.mobile.android.imagecache.ImageCacheException;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommercialsListAdapter extends BaseAdapter {

	private Context context;
	private JSONArray items;
	private String date_today;
	private ImageCache mCache;

	/**
	 * This constructor leaves context, items and the cache null. getCount and getView rely on the
	 * other constructor.
	 */
	public CommercialsListAdapter() { }

	public CommercialsListAdapter(Context context, JSONArray items) {
		this.context = context;
		this.items = items;
		this.mCache = ImageCache.getInstance(this.context);
		// The cache instance comes from ImageCache.getInstance, and stored images use PNG
		// compression.
		this.mCache.setCompressFormat(Bitmap.CompressFormat.PNG);
		Calendar c = Calendar.getInstance();
		SimpleDateFormat date_hoy_dirty = new SimpleDateFormat("dd/MM/yyyy",Locale.US);
		// "Today" is fixed when the adapter is built, in the same dd/MM/yyyy form that getView
		// compares against.
		date_today = date_hoy_dirty.format(c.getTime());
	}

	@Override
	public int getCount() {
		return items.length();
	}

	@Override
	 public Object getItem(int position) {
		JSONObject object=null;
		try {
			// A bad index or a non-object element gives null instead of throwing.
			object = items.getJSONObject(position);
		} catch (JSONException e) {}
		return object;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		// A recycled row is reused; a fresh row is inflated only when there is none.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.list_cell_commercial, parent, false);
		}
		ImageView userImage = (ImageView) rowView.findViewById(R.id.cell_image);
		TextView userName = (TextView) rowView.findViewById(R.id.cell_name);
		TextView userPhone = (TextView) rowView.findViewById(R.id.cell_surname);
		try {
			JSONObject item = items.getJSONObject(position);
			try {
				userName.setText(item.getString("campaign_name"));
				String call_to = item.getString("call_to");
				//get the date and time
				SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.US);
				Date convertedDate = formatter.parse(item.getString("call_date"));
				// "HH" is the 24-hour clock, so 15:30:00 shows as 15:30:00.
				CharSequence dateFormat = DateFormat.format("dd/MM/yyyy HH:mm:ss", convertedDate);
				String date_string = dateFormat.toString();
				// The formatted text splits on its one space into the date and the time. A missing
				// or unparsable call_date goes to the catch, which shows call_to alone, or blank
				// if that is missing too.
				String separated[] = date_string.split(" ");
				String fecha = separated[0];
				separated[1] = separated[1].trim();	
				String hora = separated[1];
				if (fecha.equalsIgnoreCase(date_today))
					userPhone.setText(hora+" "+call_to);
				else
					userPhone.setText(fecha+" "+call_to);
			} catch (Exception e) {
				try {
					userPhone.setText(item.getString("call_to"));
				} catch (Exception e2) {
					userPhone.setText("");
				}
			}
			
			// A new task is made on each bind and is never cancelled on recycling. The tag check
			// in onPostExecute keeps a stale result out of a reused row.
			DownloadTask mDownloadTask = new DownloadTask();
			mDownloadTask.Image = userImage;
			mDownloadTask.url_img_1 = item.getString("company_logo");
			// A cached logo is shown at once and no download starts. A recycled row drops its old
			// logo, and a download shows only in the row still tagged with its URL.
			userImage.setImageDrawable(null);
			userImage.setTag(mDownloadTask.url_img_1);
			mDownloadTask.dimg1 = this.mCache.getDrawable(mDownloadTask.url_img_1);
			if (mDownloadTask.dimg1 != null)
				userImage.setImageDrawable(mDownloadTask.dimg1);
			else
				mDownloadTask.execute();
	
		} catch (Exception e) {
			// Any failure reading the item, including a missing company_logo, shows the error
			// string with a blank second line.
			e.printStackTrace();
			userName.setText(R.string.error_ocurred);
			userPhone.setText("");
		}
		return rowView;
	}
	
	public class DownloadTask extends AsyncTask<Void, Void, Boolean> {

		private String url_img_1;
		private Drawable dimg1;
		private ImageView Image;

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean isLoaded = false;
			try {
				if (dimg1 == null) {
					Uri url1 = Uri.parse(url_img_1);
					// The image is fetched at 63×63 and stored under its URL string, so later
					// binds of that logo hit the cache in getView. Every exception is swallowed,
					// which leaves isLoaded false.
					dimg1 = mCache.getImage(url1, 63, 63);
					mCache.putDrawable(url_img_1,dimg1);
				}
				isLoaded = true;
			} catch (ClientProtocolException e) {
			} catch (IOException | ImageCacheException e) {
			} catch (Exception e) {
			}
			return isLoaded;
		}
		@Override
		protected void onCancelled() { }
		
		@Override
		protected void onPostExecute(Boolean result) {
			// The drawable is set only on success, and only while the ImageView's tag still equals
			// this task's URL.
			if (result && url_img_1.equals(Image.getTag())) {				
				Image.setImageDrawable(dimg1);
			}
		}
	}
}
