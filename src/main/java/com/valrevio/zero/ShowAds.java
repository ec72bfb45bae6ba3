/*
 * Ad screen that shows two images whose addresses were saved in app_data, then clears those
 * entries and the from_call flag so the same ads are not shown again. A DownloadTask fetches both
 * images off the main thread. It tries an ImageCache keyed by md5 of each image URL first,
 * otherwise loads the image at 200 by 200 and stores it back into the cache. When the task
 * finishes, draw_images shows both images or, if either is missing, the message text instead. The
 * goToUrl handlers open the matching link in WebViewAdsActivity1 or WebViewAdsActivity2 when that
 * link is not blank.
 */
package com.valrevio.zero;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.core.MyActivity;

import edu.mit.mobile.android.imagecache.ImageCache;
import edu.mit.mobile.android.imagecache.ImageCacheException;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;

@SuppressWarnings("deprecation")
public class ShowAds extends MyActivity {

    private SharedPreferences settings;
    /**
     * Read once in onCreate before the stored entries are blanked; the task and the click handlers
     * use these copies.
     */
    private String url_img_1;
    private String url_img_2;
    private String url_link_1;
    private String url_link_2;
    private ImageView img1;
    private ImageView img2;
    private ImageCache mCache;
    /**
     * Written by the background task and read by draw_images on the main thread in onPostExecute;
     * null means the image could not be obtained.
     */
    private Drawable dimg1;
    private Drawable dimg2;
    private TextView tMensaje;
    private DownloadTask mDownloadTask = null;

    @Override
    protected int getLayoutResourceId()
    {
        return R.layout.activity_show_ads;

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Both flags are cleared before super.onCreate, so MyActivity's onCreate already sees them
        // as false.
        reloadGPSfromPhoneActivity=false;
        reloadGPS=false;
        super.onCreate(savedInstanceState);

        tMensaje = (TextView) findViewById(R.id.textView1);
        // Hidden until draw_images finds a missing image.
        tMensaje.setVisibility(View.GONE);


        // The progress indicator stays on until the task finishes or is cancelled.
        showProgress(true);

        mCache = ImageCache.getInstance(this);
        // Cached bitmaps are stored as PNG.
        mCache.setCompressFormat(Bitmap.CompressFormat.PNG);

        // Read the ad data and clear it so it is shown only once
        settings = getSharedPreferences("app_data", 0);
        url_img_1 = settings.getString("url_img_1", "");
        url_img_2 = settings.getString("url_img_2", "");
        url_link_1 = settings.getString("url_link_1", "");
        url_link_2 = settings.getString("url_link_2", "");


        // commit writes synchronously, so a later onCreate would read empty strings for all four
        // ad entries.
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("url_img_1", "");
        editor.putString("url_img_2", "");
        editor.putString("url_link_1", "");
        editor.putString("url_link_2", "");
        editor.putBoolean("from_call",false);
        editor.commit();

        img1 = (ImageView)findViewById(R.id.imageView1);
        img2 = (ImageView)findViewById(R.id.imageView2);



        // Started after the views are bound, because onPostExecute draws into img1 and img2.
        mDownloadTask = new DownloadTask();
        mDownloadTask.execute((Void) null);



    }





    public class DownloadTask extends AsyncTask<Void, Void, Boolean>{

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                Uri url1 = Uri.parse(url_img_1);
                Uri url2 = Uri.parse(url_img_2);
                // Keys come from md5 applied to each URL string and are used both to look up and
                // to store the drawable.
                String key1 = ShowAds.md5(url_img_1);
                String key2 = ShowAds.md5(url_img_2);

                // Use the cached images, downloading them when missing
                for(int i = 1; i <= 1; i++) {
                    dimg1 = mCache.getDrawable(key1);
                    dimg2 = mCache.getDrawable(key2);
                    if (null == dimg1) {
                        // An exception here skips the rest of the block, so image 2 is kept only
                        // if it already came from the cache on the line above.
                        dimg1 = mCache.getImage(url1, 200, 200);
                        mCache.putDrawable(key1, dimg1);
                    }
                    if (null == dimg2) {
                        dimg2 = mCache.getImage(url2, 200, 200);
                        mCache.putDrawable(key2, dimg2);
                    }

                }

            } catch (ClientProtocolException e) {
            } catch (IOException e) {
            } catch (ImageCacheException e) {
            }catch (Exception e) {
            }

            // Returns true even when a load failed; draw_images judges success by whether the
            // drawables are null.
            return true;

        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Draw between buttons the images
            draw_images();
            // Runs on the main thread after draw_images, so the progress indicator hides only once
            // the images or the message are in place.
            showProgress(false);
        }

        @Override
        protected void onCancelled() {
            // On cancel no images are drawn; only the progress indicator is hidden.
            showProgress(false);
        }



    }

    public void draw_images(){
        // Both images must load; if either is null, neither is shown and only the message appears.
        if (dimg1 == null || dimg2 == null){
            tMensaje.setVisibility(View.VISIBLE);
        }else{
            img1.setImageDrawable(dimg1);
            img2.setImageDrawable(dimg2);
        }
    }



    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is routed to onBackPressed so its flag reset also runs for the key event.
        boolean ret = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
            ret = true;
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    @Override
    public void onBackPressed() {

        // Cleared again here, as in onCreate, before MyActivity's back handling runs.
        reloadGPSfromPhoneActivity=false;
        reloadGPS=false;
        super.onBackPressed();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }




    public void goToUrl1(View view) {

        // Empty or whitespace-only links are ignored, so tapping a cleared ad does nothing.
        if (!url_link_1.trim().equals("")){
            try {
                Intent intent = new Intent(ShowAds.this, WebViewAdsActivity1.class);
                intent.putExtra("url_link_1", url_link_1);
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    public void goToUrl2(View view) {

        if (!url_link_2.trim().equals("")){
            try {
                // Mirrors goToUrl1 for the second link and activity; the extra key matches the
                // field name.
                Intent intent = new Intent(ShowAds.this, WebViewAdsActivity2.class);
                intent.putExtra("url_link_2", url_link_2);
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }




}
