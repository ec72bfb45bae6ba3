package com.valrevio.zero;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Pulls a verification code out of an incoming SMS that matches the stored template.
 */
public class SmsReceiver extends BroadcastReceiver {
    final SmsManager sms = SmsManager.getDefault();
    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        try {
            //opening app data.
            SharedPreferences settings = context.getSharedPreferences("app_data", 0);
            //getting template from shared preferences.
            String template = settings.getString("template","");
            //check if there's message and there's the template
            if (bundle == null || "".equals(template))
                return;
            Object[] pdusObj = (Object[]) bundle.get("pdus");
            //creating regex patter with the template changed by the regex.
            String regex ="^"+Pattern.quote(template).replace("[#CODE#]","\\E([A-Z0-9]{6})\\Q")+"$";
            // [#CODE#] becomes six uppercase letters or digits, the rest is literal text, and the
            // whole body must match.
            // Example: "Code: [#CODE#]" matches "Code: AB12C9" and yields "AB12C9".
            Pattern pat = Pattern.compile(regex);
            //Go through all received pdus
            for (int i = 0; i < pdusObj.length; i++) {
                // Each PDU is matched on its own, so a template split across PDUs does not match.
                SmsMessage currentMessage = SmsMessage.createFromPdu((byte[]) pdusObj[i]);
                String message = currentMessage.getDisplayMessageBody();
                //Match the messages
                Matcher match = pat.matcher(message);
                //check if it matches
                if ( match.find()){
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("SMS_RECEIVED_ACTION");
                    // The broadcast is limited to this app's package.
                    broadcastIntent.setPackage(context.getPackageName());
                    broadcastIntent.putExtra("code", match.group(1));
                    context.sendBroadcast(broadcastIntent);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
    }
}
