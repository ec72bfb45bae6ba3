/*
 * Posts form-encoded fields to a web-service URL on a background thread and interprets the JSON
 * reply on the UI thread. The request carries an MD5-hashed private_key and the default locale's
 * ISO3 language before the caller's map entries. HTTPS connections use a socket factory built from
 * a bundled keystore. onPostExecute reads status.error: 0 calls onResultOK with the result object,
 * and anything else calls onResultError with a message. Subclasses override both hooks and start
 * the task with exec().
 */
package com.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.valrevio.zero.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class MyWSAsyncTask extends AsyncTask<Void, Void, String> {
	
	/**
	 * Extra form fields, sent after the fixed private_key and language pairs. A key with either of
	 * those names is sent as a second pair, not a replacement.
	 */
	private HashMap<String, String> map;
	private String urlWS;
	private Context contexto;

	public MyWSAsyncTask(String url,HashMap<String, String> m, Context ctx) {
		this.map = m;
		this.urlWS = url;
		this.contexto = ctx;
	}

	@Override
	protected String doInBackground(Void... params) {
		// When encoding or protocol errors leave this empty, onPostExecute fails to parse it as
		// JSON and reports an error with an empty message.
		String resultado = "";

		HttpParams params2 = new BasicHttpParams();
		HttpProtocolParams.setVersion(params2, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params2, "UTF-8");

		SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme("http",PlainSocketFactory.getSocketFactory(), 80));
		// The factory is built before the try, so an AssertionError from it escapes this method
		// uncaught.
		registry.register(new Scheme("https", newSslSocketFactory(), 443));

		// A new connection manager is made per call and shut down in the finally block, so no
		// pooled connection outlives the task.
		ClientConnectionManager ccm = new ThreadSafeClientConnManager(params2,registry);
		HttpClient httpclient = new DefaultHttpClient(ccm, params2);
		httpclient.getParams().setIntParameter(HttpConnectionParams.CONNECTION_TIMEOUT, 30000);
		httpclient.getParams().setIntParameter(HttpConnectionParams.SO_TIMEOUT,30000);
		
		String userAgent = System.getProperty("http.agent");
		userAgent = userAgent + " ValreVio/"+CommonURLs.versionName+" Version/"+CommonURLs.versionCode;
		httpclient.getParams().setParameter(CoreProtocolPNames.USER_AGENT,userAgent);
		
		HttpPost httppost = new HttpPost(urlWS);
		try {
			// Capacity map.size() + 2 reserves room for the two fixed pairs.
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(map.size() + 2);
			nameValuePairs.add(new BasicNameValuePair("private_key", md5("YOUR_PRIVATE_KEY")));
			String lang = Locale.getDefault().getISO3Language();
			if (lang == null)
				lang = "";
			nameValuePairs.add(new BasicNameValuePair("language",lang));
			for (final String key : map.keySet()) {
				final String value = map.get(key);
				nameValuePairs.add(new BasicNameValuePair(key, value));
			}
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "utf-8"));
			HttpResponse response = httpclient.execute(httppost);
			final HttpEntity entity = response.getEntity();
			resultado = EntityUtils.toString(entity);
		} catch (UnsupportedEncodingException e) {
			// resultado se queda vacío
		} catch (ClientProtocolException e) {
			// resultado se queda vacío
		} catch (IOException e) {
			try {
				resultado = "error";
				// If the IOException has no cause, getCause() returns null and the call throws.
				// The inner catch then reports "SSLError" instead of "error".
				if (e.getCause().getMessage().contains("errorrrr"))
					resultado = "SSLError";
			} catch (Exception e1) {
				e1.printStackTrace();
				resultado = "SSLError";
			}
		} catch (Exception e){
			e.printStackTrace();
			resultado = "SSLError";
		} finally {
			ccm.shutdown();
		}
		return resultado;
	}

	@Override
	protected void onPostExecute(String result) {
		JSONObject jsonStatus = null;
		JSONObject jsonObject = null;
		// 99 is the fallback when the body is not JSON or lacks status.error, which sends every
		// such reply to the error branch.
		int error = 99;
		try {
			jsonObject = new JSONObject(result);
			jsonStatus = jsonObject.getJSONObject("status");
			error = jsonStatus.getInt("error");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		if (error == 0) {
			try {
				// A success reply without a result object hands the whole response to onResultOK.
				JSONObject JSONresult = jsonObject.getJSONObject("result");
				onResultOK(JSONresult); 
			} catch (JSONException e) {
				// sin objeto result se entrega el objeto completo
				onResultOK(jsonObject);
			}
		} else {
			String mErrorMsg = "";
			// For "SSLError", parsing fails, error stays 99, and this check passes the marker on.
			// For "error" or "", jsonObject is null, so getString throws NullPointerException.
			// jsonStatus is null too, and onResultError gets "".
			if (result.trim().equals("SSLError")) {
				mErrorMsg = "SSLError";
				onResultError(mErrorMsg);
			} else {
				try {
					// The top-level msg wins, and status.msg is tried only when that fails.
					mErrorMsg = jsonObject.getString("msg");
				} catch (NullPointerException e1) {
					try {
						mErrorMsg = jsonStatus.getString("msg");
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (NullPointerException e) {
						e.printStackTrace();
					}
				} catch (JSONException e) {
					try {
						mErrorMsg = jsonStatus.getString("msg");
					} catch (JSONException e1) {
						e1.printStackTrace();
					} catch (NullPointerException e1) {
						e1.printStackTrace();
					}
					e.printStackTrace();
				}
				onResultError(mErrorMsg);
			}
		}
	}

	/**
	 * This method is called after doInBackground() if no errors have occured
	 * 
	 * @param JSONresult
	 */

	protected void onResultOK(JSONObject JSONresult) {
		System.out.println("onResultOK");
	}

	/**
	 * This method is called after doInBackground() if errors have occured 
	 * @param mErrorMsg 
	 */
	protected void onResultError(String mErrorMsg) {
		System.out.println("onResultError");
	}

	@Override
	protected void onCancelled(String result) {
		// Runs instead of onPostExecute on cancellation. It reports only a parsable reply with a
		// non-zero status.error, so for "" or "SSLError" no callback runs.
		JSONObject jsonStatus = null;
		try {
			JSONObject jsonObject = new JSONObject(result);
			jsonStatus = jsonObject.getJSONObject("status");
			int error = jsonStatus.getInt("error");
			if (error != 0) {
				String mErrorMsg = "";
				mErrorMsg = jsonStatus.getString("msg");
				onResultError(mErrorMsg); 
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Uses the same hex encoding as the avatar task's md5: two lowercase digits per byte, 32
	 * characters in all. It returns "" only if MD5 is unavailable.
	 */
	private String md5(String s) {
	    try {
	        // Create MD5 Hash
	        MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
	        digest.update(s.getBytes());
	        byte messageDigest[] = digest.digest();

	        // Create Hex String
	        StringBuffer hexString = new StringBuffer();
	        for (int i=0; i<messageDigest.length; i++) {
	            String h = Integer.toHexString(0xFF & messageDigest[i]);
	            while (h.length() < 2)
	                h = "0" + h;
	            hexString.append(h);
	        }
	        return hexString.toString();

	    } catch (NoSuchAlgorithmException e) {
	        e.printStackTrace();
	    }
	    return "";
	}    

	// Exec distintos en funcion de la versión
	public void exec() {
		// API 12 and lower use execute(). Newer versions use the thread pool so requests do not
		// queue behind other tasks.
		if (Build.VERSION.SDK_INT <= 12) {
			this.execute();
		} else {
			this.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}
	
	/**
	 * Loads a BKS keystore from raw resources, choosing mykst up to API 14 and mykst_new after. It
	 * builds a factory whose strict verifier requires the certificate name to match the host, with
	 * a wildcard covering one subdomain level only. Any failure is rethrown as AssertionError.
	 */
	private SSLSocketFactory newSslSocketFactory() {
        try {
            KeyStore trusted = KeyStore.getInstance("BKS");
            InputStream in;
            if (Build.VERSION.SDK_INT <= 14)
            	in = contexto.getResources().openRawResource(R.raw.mykst);
            else
            	in = contexto.getResources().openRawResource(R.raw.mykst_new);
            try {
                trusted.load(in, "YOUR_KEYSTORE_PASSWORD".toCharArray());
            } finally {
                // Closing in finally releases the resource stream even when the load throws.
                in.close();
            }
            SSLSocketFactory sf = new SSLSocketFactory(trusted);
            sf.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
            return sf;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

}
