/*
 * Runs the screen for one SIP call in progress, driven by PhoneActivity.currentCall and the pjsua2
 * CallInfo it reports. onCreate reads the current call state and starts ringtone and vibration.
 * Then updateCallState shows or hides the accept and hang-up buttons from the call's role and
 * state, and stops ringing once the call is confirmed. Later state changes arrive as CALL_STATE
 * messages through the static handler_ and go through the same method. The first update also looks
 * up the remote number in the contacts to show a name and photo. A proximity-sensor listener takes
 * and releases a wake lock, and the "app_data" preferences record that a call is in progress until
 * onDestroy.
 */
package com.valrevio.zero;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.core.MyActivity;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.CallOpParam;
import org.pjsip.pjsua2.pjsip_inv_state;
import org.pjsip.pjsua2.pjsip_role_e;
import org.pjsip.pjsua2.pjsip_status_code;

/**
 * Incoming/Outgoing call Activity controller
 */

public class CallActivity extends MyActivity implements Handler.Callback, SensorEventListener {
	
    /**
     * These are static, so they are shared by every instance. They are stopped in acceptCall, in
     * hangupCall, on a CONFIRMED update and in onDestroy.
     */
    private static Ringtone ringTone;
    private static Uri notification;
    private static Vibrator vibrator;
    /**
     * The pattern waits 0 ms, vibrates 1000 ms, then pauses 1000 ms. With repeat index 0, as
     * passed in onCreate, it loops from the start until cancel() is called.
     */
    long[] patternVibrator = {0,  1000, 1000};
    /**
     * The last call state seen is kept statically, so onCreate can redraw it when
     * PhoneActivity.currentCall is null.
     */
    private static CallInfo lastCallInfo;
    private Button buttonAccept, buttonHangup;
    private TextView tvPeer ;
    protected AudioManager audio = null;
    private Sensor mSensor;
    /**
     * This flag makes the contact lookup in updateCallState run only on the first state update of
     * this instance.
     */
    boolean firstSearchContactInfo = true;
    
    /**
     * Handler to get call info
     */
    public static Handler handler_;    
    private Handler handler;
    private SensorManager mSensorManager;
    Chronometer myChronometer;

    private PowerManager powerManager;
    private PowerManager.WakeLock wakeLock;
    /**
     * This is the wake-lock level used when the reflective lookup in onCreate throws.
     */
    private int field = 0x00000020;
    private SharedPreferences settings;

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_call;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        
        // The handler takes this activity as its callback, so posted messages run handleMessage on
        // the thread that called onCreate.
        handler=new Handler(this);
        // Static so other code can post call-state messages (MSG_TYPE.CALL_STATE) here. It is cleared in
        // hangupCall and onDestroy.
        handler_ = handler;
        
        tvPeer = (TextView) findViewById(R.id.textViewPeer);
        buttonHangup = (Button) findViewById(R.id.buttonHangup);
        buttonAccept = (Button) findViewById(R.id.buttonAccept);
        audio = (AudioManager) getSystemService(AUDIO_SERVICE);
        audio.setSpeakerphoneOn(false);
        audio.setMicrophoneMute(false);
        
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // These flags keep the screen on and show the call over the lock screen, so an incoming
        // call is visible on a locked device.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
       
        // Any Throwable from reading the constant by name is ignored, which leaves field at its
        // initial value.
        try {
            // Yeah, this is hidden field.
            field = PowerManager.class.getClass().getField("PROXIMITY_SCREEN_OFF_WAKE_LOCK").getInt(null);
        } catch (Throwable ignored) {
        }
        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // The lock is only created here. onSensorChanged acquires it on a near reading and
        // releases it on a far one.
        wakeLock = powerManager.newWakeLock(field, getLocalClassName());
         
        // A live call gives fresh info, which is also cached in lastCallInfo. Without one, the
        // previously cached state is rendered, and any exception from it is only printed.
        if(PhoneActivity.currentCall!=null)
        {
            try {
            	lastCallInfo = PhoneActivity.currentCall.getInfo();
            	updateCallState(lastCallInfo);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        else
        {
            try {
            	updateCallState(lastCallInfo);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        settings = getSharedPreferences("app_data", 0);
        myChronometer = (Chronometer)findViewById(R.id.chronometer1);
        
        // Ringing and repeating vibration start on every creation, whatever the call's role. Null
        // checks cover devices with no default ringtone or no vibrator service.
        notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        ringTone = RingtoneManager.getRingtone(getApplicationContext(), notification);
        if(ringTone!=null)
        	ringTone.play();
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        if(vibrator!=null)
        	vibrator.vibrate(patternVibrator, 0);
            
        ToggleButton button_speaker2 = (ToggleButton)findViewById(R.id.toggleButtonSpeaker);
        button_speaker2.setOnClickListener(new View.OnClickListener() {	
        	@Override
        	public void onClick(View v) {
        		// Each toggle flips the AudioManager's own state rather than reading the button's
        		// checked state.
        		if(audio.isSpeakerphoneOn())
        			audio.setSpeakerphoneOn(false);
        		else
        			audio.setSpeakerphoneOn(true);
        	}
		});
        ToggleButton button_mute2 = (ToggleButton)findViewById(R.id.toggleButtonMute);
        button_mute2.setOnClickListener(new View.OnClickListener() {	
        	@Override
        	public void onClick(View v) {
        		if(audio.isMicrophoneMute())
        			audio.setMicrophoneMute(false);
        		else
        			audio.setMicrophoneMute(true);
        	}
		});
        
        // commit() writes synchronously. onDestroy later sets "llamadaencurso" back to false,
        // while "call_received" stays true.
        SharedPreferences.Editor editor = settings.edit();
        //As Callactivity is only opened when there is a incoming or outcoming call, we put preference "call_received" as true
        editor.putBoolean("call_received", true); 
        editor.putBoolean("llamadaencurso", true); //There is a call now in progress
        editor.commit();
        
        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        // The listener for this sensor is registered in onResume, not here.
        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(ringTone!=null)
        	ringTone.stop();
        if(vibrator!=null)
        	vibrator.cancel();
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("llamadaencurso", false); //There is no call now in progress
        editor.commit();
        
        // The wake lock is released only if held, because releasing an unheld reference-counted
        // lock throws.
        mSensorManager.unregisterListener(this, mSensor);
        if (wakeLock.isHeld())
        	wakeLock.release();
        
        try {
        	// handler_ is cleared so code posting call states through it no longer reaches a
        	// destroyed activity.
        	handler_ = null;
        } catch(Exception e) {
        	e.printStackTrace();
        }
        
        
    }
    
    /**
     * The chronometer counts from the moment of acceptance. Ringing stops, and the call is
     * answered with 200 OK. A failure to answer is only printed, and the accept button is hidden
     * either way.
     */
    public void acceptCall(View view) {
    	myChronometer.setBase(SystemClock.elapsedRealtime());
    	myChronometer.start();
    	
    	if(ringTone!=null)
    		ringTone.stop();
    	if(vibrator!=null)
    		vibrator.cancel();
    	CallOpParam prm = new CallOpParam();
        prm.setStatusCode(pjsip_status_code.PJSIP_SC_OK);
    	try {
    		PhoneActivity.currentCall.answer(prm);
        } catch (Exception e) {
        	System.out.println(e);
        }
    	
    	view.setVisibility(View.GONE);
    }

    public void hangupCall(View view) {
    	myChronometer.stop();
    	if(ringTone!=null)
    		ringTone.stop();
    	if(vibrator!=null)
    		vibrator.cancel();
        
        // handler_ is cleared before hanging up, so state messages produced by the hang-up are not
        // delivered here.
        handler_ = null;
        
        if (PhoneActivity.currentCall != null) {
        	CallOpParam prm = new CallOpParam();
            // The call ends with the SIP 603 Decline status. currentCall is cleared only when
            // hangup() does not throw, and the activity finishes in both cases.
            prm.setStatusCode(pjsip_status_code.PJSIP_SC_DECLINE);
            try {
            	PhoneActivity.currentCall.hangup(prm);
            	PhoneActivity.currentCall = null;
            } catch (Exception e) {
            	System.out.println(e);
            }
        }
        finish();
        return;
    }

    @Override
    public boolean handleMessage(Message m) {

        boolean handled = false;
        // Only MSG_TYPE.CALL_STATE, carrying a CallInfo in obj, is handled. Other messages return false.
        if(m.what == PhoneActivity.MSG_TYPE.CALL_STATE) {
            try {
            	// If obj is not a CallInfo, the cast throws. That is caught, and the message
            	// reports false as unhandled.
            	lastCallInfo = (CallInfo) m.obj;
            	updateCallState(lastCallInfo);
            	handled = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return handled;
    }

    /**
     * When a call is updating state, change buttons
     */
    private void updateCallState(CallInfo ci) {
        
    	// In the UAC role this side placed the call, so there is nothing to accept.
    	if(ci.getRole() == pjsip_role_e.PJSIP_ROLE_UAC)
            buttonAccept.setVisibility(View.GONE);
    	
        // Early states sort below CONFIRMED by their swig value. While ringing, an incoming call
        // keeps both buttons, and an outgoing one relabels hang-up as cancel.
        if(ci.getState().swigValue() < pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED.swigValue())
        {
            if(ci.getRole() == pjsip_role_e.PJSIP_ROLE_UAS)
            {
                // no thing
            }
            else
            {
            	buttonHangup.setText(R.string.cancel);
            	ci.getStateText();
            }
        }
        else if (ci.getState().swigValue() >= pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED.swigValue())
        {
        	buttonAccept.setVisibility(View.GONE);
        	ci.getStateText();
            // CONFIRMED means the call is answered, so ringing stops. DISCONNECTED drops the
            // shared call, stops the timer and closes the screen.
            if(ci.getState() == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED)
            {
                buttonHangup.setText(R.string.hang);
                if(ringTone!=null)
                	ringTone.stop();
                if(vibrator!=null)
                	vibrator.cancel();
            }
            else if(ci.getState() == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED)
            {
            	PhoneActivity.currentCall = null;
            	myChronometer.stop();
                finish();
            }
        }

        /**
         * Find contact when there is an incoming call
         */
        String sipuri = ci.getRemoteUri();
        // The first five characters are skipped and the text ends before the last "@". For
        // example, "<sip:600111222@pbx>" gives "600111222".
        int ini = 5;
        int end = sipuri.lastIndexOf("@");
		String number = sipuri.substring(ini, end);
	
		if(firstSearchContactInfo)
		{
			try {
				this.cargacontacto(number);
			} catch (Exception e) {
				e.printStackTrace();
			}
			firstSearchContactInfo=false;
		}
		
        }
    String id;
    String nombre;
    String name;
    String phone, email;
    String[] phoneNum;
    Bitmap bitmap;
    String bitmapuri;
    
    @SuppressLint("InlinedApi")
    public void cargacontacto(String phone)
    {    
    	// i indexes phoneNum as rows are read. The parameter phone shadows the field of the same
    	// name.
    	int i = 0;
    	
    	settings = getSharedPreferences( "app_data" , MODE_PRIVATE );
        String normalized_prefix = settings.getString("normalized_prefix", "");
        
    	// A leading "00"+normalized_prefix is cut from the front: with prefix "34",
    	// "0034600111222" becomes "600111222". Any other number is kept whole.
    	String prefix = "00"+normalized_prefix;
    	int tamTotal = phone.length();
    	int tamPrefix = prefix.length();
    	
    	String number2 = phone.startsWith(prefix) ? phone.substring(tamPrefix, tamTotal) : phone;
    	
    	// Up to four queries run, stopping at the first that matches, with spaces removed from the
    	// stored number before comparing. With prefix "34" and number "600111222", the order is
    	// "600111222", "0034600111222", "+34600111222", then "34600111222".
    	ContentResolver cr = getContentResolver();		
		    	
		Cursor cur = cr.query(
				ContactsContract.CommonDataKinds.Phone.CONTENT_URI, //Uri del ContentProvider a consultar
				null, //Columnas
				"replace("+ContactsContract.CommonDataKinds.Phone.NUMBER+", ' ','') = ?", //WHERE con condiciones
				new String[] {""+number2}, /* args */ 
				null);
		int pCount = cur.getCount();
		// Lo probamos buscando el numero original de marcacion con TODOS los prefijos internacionales 00. Asi saca los contactos sin prefijo en la agenda.
		if(pCount==0)
		{
			cur.close();
			cur = cr.query(
					ContactsContract.CommonDataKinds.Phone.CONTENT_URI, //Uri del ContentProvider a consultar
					null, //Columnas
					"replace("+ContactsContract.CommonDataKinds.Phone.NUMBER+", ' ','') = ?", //WHERE con condiciones
					new String[] {""+"00"+normalized_prefix+number2}, // TODOS los prefijos internacionales 00 + sin espacios
					null);
			pCount = cur.getCount();	
			//Lo probamos buscando el numero original de marcacion con TODOS los prefijos internacionales +. Asi saca los contactos con prefijo en la agenda.
			if(pCount==0)
			{
				cur.close();
				cur = cr.query(
						ContactsContract.CommonDataKinds.Phone.CONTENT_URI, //Uri del ContentProvider a consultar
						null, //Columnas
						"replace("+ContactsContract.CommonDataKinds.Phone.NUMBER+", ' ','') = ?", //WHERE con condiciones
						new String[] {""+"+"+normalized_prefix+number2}, // TODOS los prefijos internacionales + + sin espacios
						null);
				pCount = cur.getCount();	
				//Lo hemos intentado con todo y no hay suerte. PRUEBA NORMAL.
				if(pCount==0)
				{
					cur.close();
					cur = cr.query(
							ContactsContract.CommonDataKinds.Phone.CONTENT_URI, //Uri del ContentProvider a consultar
							null, //Columnas
							"replace("+ContactsContract.CommonDataKinds.Phone.NUMBER+", ' ','') = ?", //WHERE con condiciones
							new String[] {""+normalized_prefix+number2}, // Original + sin espacios
							null);
					pCount = cur.getCount();	
				}
			}
		}
    	// phoneNum is sized to the final match count. When several rows match, id, name and
    	// bitmapuri keep the values of the last row read.
    	phoneNum = new String[pCount];
    	
    	while(cur.moveToNext()){
    		id =cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));    	
    		phoneNum[i]=cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
    		name = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
    		// Up to HONEYCOMB the photo column is PHOTO_ID. Later versions read PHOTO_URI instead.
    		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB)
    			bitmapuri = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.PHOTO_ID));
    		else
    			bitmapuri = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_URI));
    		i++;
    	}       
    	 cur.close();
    	 if(bitmapuri != null) {
    		 Uri myUri = Uri.parse(bitmapuri);
    		 // On older versions the photo is streamed by contact id. On newer ones it is decoded
    		 // from PHOTO_URI, falling back to the default avatar when that fails with an I/O
    		 // error.
    		 if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB) {
    			 Uri contactPhotoUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.valueOf(id));
    			 InputStream photoDataStream = ContactsContract.Contacts.openContactPhotoInputStream(cr, contactPhotoUri);
    			 bitmap = BitmapFactory.decodeStream(photoDataStream);
    			 try { if (photoDataStream != null) photoDataStream.close(); } catch (IOException e) { e.printStackTrace(); }
    		 } else {
    			try {
    				bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), myUri);
    			} catch (FileNotFoundException e) {
    				bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.defaultavatar_big);
    				e.printStackTrace();
    			} catch (IOException e) {
    				bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.defaultavatar_big);
    				e.printStackTrace();
    			}
    		 }
 		 } else
 			bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.defaultavatar_big);
		
    	// The screen shows the contact name, then the dialled number, then the "unknown" string. A
    	// null bitmap leaves the photo view unchanged.
    	if(name != null) {
			tvPeer.setText(name.toString());
		} else {
			if (phone != null && !phone.trim().equals("")) {
				tvPeer.setText(phone.toString());
			} else {
				tvPeer.setText(R.string.unknown);
			}
		}
		if(bitmap != null)
		{
			ImageView imagenset = (ImageView) findViewById(R.id.fotoIN);
			imagenset.setImageBitmap(bitmap);
		}

	}
    
    /**
     * Registers the proximity sensor listener used with the wake lock
     */
    @Override
	protected void onResume() {
		super.onResume();
		// Sensor events arrive only while resumed. A lock held at pause stays held until onDestroy
		// or a later far reading.
		mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
	}
    
    @Override
    protected void onPause() {
    	super.onPause();
    	mSensorManager.unregisterListener(this);
    }
    
    
    /**
     * Accuracy changes are ignored; only the reported distance matters.
     */
    @Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		
	}
    
    @SuppressLint("Wakelock")
	@Override
	public void onSensorChanged(SensorEvent event) {
	
		// Only an exact 0.0 counts as near and acquires the lock. Any other value releases it.
		if(event.values[0]==0.0F)
		{
			Log.d("SENSOR DE PROXIMIDAD", "CERCA");
			if (!wakeLock.isHeld()) {
				wakeLock.acquire();
		    }
		}
		else
		{
			Log.d("SENSOR DE PROXIMIDAD", "LEJOS");
			if (wakeLock.isHeld()) {
				wakeLock.release();
			}
		}
	}


}
