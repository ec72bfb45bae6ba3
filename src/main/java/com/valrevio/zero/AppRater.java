/*
 * Shows a rating dialog built from string resources. Only the positive button does anything,
 * opening the app's market page; the other two buttons simply dismiss the dialog.
 */
package com.valrevio.zero;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * Diálogo que pide valorar la app: valorar abre su ficha en la tienda; los otros botones lo
 * cierran.
 */
public class AppRater {

	public static void showRateDialog(final Context mContext, final SharedPreferences.Editor editor) {
		// The message joins two strings with a single space between them.
		new AlertDialog.Builder(mContext)
				.setTitle(R.string.app_name)
				.setMessage(mContext.getString(R.string.text_rate_1) + " " + mContext.getString(R.string.text_rate_2))
				.setPositiveButton(R.string.button_rate_1, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The market link is built from the running package name, so it always
						// targets this app's installed package.
						mContext.startActivity(new Intent(Intent.ACTION_VIEW,
								Uri.parse("market://details?id=" + mContext.getPackageName())));
					}
				})
				.setNeutralButton(R.string.button_rate_2, null)
				.setNegativeButton(R.string.button_rate_3, null)
				.show();
	}
}
