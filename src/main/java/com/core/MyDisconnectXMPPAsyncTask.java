package com.core;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;

@SuppressLint("NewApi")
public class MyDisconnectXMPPAsyncTask extends AsyncTask<Void, Void, String> {

	public MyDisconnectXMPPAsyncTask() {
	}

	@Override
	protected String doInBackground(Void... params) {
		String resultado = "KO";

		try {
			// An already disconnected connection is left in the field and still gives "OK". A null
			// field throws and gives "KO".
			if (MyChatActivity.connection.isConnected()) {
				MyChatActivity.connection.disconnect();
				MyChatActivity.connection = null;
			}
			resultado = "OK";	
		} catch (Exception e) {
			resultado = "KO";
		}

		return resultado;
	}

	@Override
	protected void onPostExecute(String result) {
		if (result.trim().equals("OK"))
			onResultOK(); 
		else
			onResultError(); 
	}

	@Override
	protected void onCancelled(String result) {
		onResultError();
	}

	/**
	 * This method is called after doInBackground() if no errors have occured
	 */

	protected void onResultOK() {

	}

	/**
	 * This method is called after doInBackground() if errors have occured 
	 */
	protected void onResultError() {

	}

	// Exec distintos en funcion de la versión
	public void exec() {
		if (Build.VERSION.SDK_INT <= 11) {
			this.execute();
		} else {
			this.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}
}
