package com.valrevio.zero;

import android.content.Context;
import android.content.Intent;

import com.core.MyActivity;

/**
 * Holds the push-registration constants and the broadcast helper. It supplies no screen layout, so
 * getLayoutResourceId returns 0.
 */
public final class CommonUtilities extends MyActivity{

    /**
     * Base URL of the registration server.
     */
    static final String SERVER_URL = "https://203.0.113.10/gcm_server_php/register.php";

    /**
     * Google API project id registered to use GCM.
     */
    static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

    /**
     * Tag used on log messages.
     */
    static final String TAG = "::PUSH:: GCM";

    /**
     * Intent used to display a message in the screen.
     */
    static final String DISPLAY_MESSAGE_ACTION =
            "com.valrevio.zero.DISPLAY_MESSAGE";

    /**
     * Intent's extra that contains the message to be displayed.
     */
    static final String EXTRA_MESSAGE = "message";

    /**
     * Notifies UI to display a message.
     *
     * @param context application's context.
     * @param message message to be displayed.
     */
    static void displayMessage(Context context, String message) {
        // This app's receivers registered for DISPLAY_MESSAGE_ACTION get this and read the text
        // from EXTRA_MESSAGE.
        Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);
        intent.setPackage(context.getPackageName());
        intent.putExtra(EXTRA_MESSAGE, message);
        context.sendBroadcast(intent);
    }

    @Override
    protected int getLayoutResourceId() {
        return 0;
    }
}
