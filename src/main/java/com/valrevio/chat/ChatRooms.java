/*
 * Shows the user's chat rooms as a list backed by the shared activeRosters list, and keeps that
 * list in step with the local "Rosters" SQLite table and the XMPP roster. On the first resume,
 * retrieveRosters connects and walks the server roster. For each entry it resolves a display name
 * from the phone's contacts, inserts or updates its row and starts an avatar download. It then
 * always chains readAndloadFromDB, which replaces activeRosters with the table rows and calls
 * show_ok2 to bind a fresh adapter. State is shared through static fields (lista, contexto,
 * adapter, settings, first) and the "app_data" preferences. The nested MyNotificationReceiver uses
 * these to update or add a room when a chat message broadcast arrives, even while this screen is
 * not in front.
 */
package com.valrevio.chat;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.os.Vibrator;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.core.CommonURLs;
import com.core.MyChatActivity;
import com.core.MyDWAvatarAsyncTask;
import com.database.DatabaseHelper;
import com.valrevio.DataModel.Contact;
import com.valrevio.DataModel.ContactsDataModel;
import com.valrevio.DataModel.Phone;
import com.valrevio.DataModel.Rosters;
import com.valrevio.zero.PhoneActivity;
import com.valrevio.zero.R;
import com.valrevio.zero.Toolbar;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.StringTokenizer;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;

/**
 * Many members are static so that static show_ok2 and the static nested receiver can reach the
 * list view, adapter and preferences without holding an activity instance.
 */
@SuppressLint("SimpleDateFormat")
public class ChatRooms extends MyChatActivity
{
	/**
	 * Assigned only in onCreate, so show_ok2 must not run before an instance of this activity has
	 * been created.
	 */
	private static ListView lista;

	/**
	 * Resolver for the phone's contacts provider, used by getContactName; the receiver keeps its
	 * own resolver because it cannot reach this instance field.
	 */
	private ContentResolver cr;

	/**
	 * Starts as the application context from onCreate, but the receiver overwrites it with its
	 * broadcast context; later item clicks and show_ok2 use whichever was stored last.
	 */
	public static Context contexto;
		
	/**
	 * Search box; searchChats toggles its visibility against icotextoBar so only one of the two
	 * shows at a time.
	 */
	EditText et;
	
	TextView icotextoBar;

	public static Roster roster;

	public static Presence presence;

	/**
	 * Replaced with a new instance by every show_ok2 call, so the search filter and
	 * notifyDataSetChanged always act on the adapter created last; it is null until the first
	 * show_ok2.
	 */
	public static ChatRoomsListAdapter adapter;

	/**
	 * Stays true until the first readAndloadFromDB finishes, and decides whether onResume fetches
	 * from the server and whether the progress view is shown. Being static, it keeps its value
	 * across activity recreations in the same process.
	 */
	public static boolean first = true;

	private AQuery aq;
	
	Vibrator vibrator;

	PacketFilter filterConfirmation;
	PacketListener myListenerConfirmation;

	/**
	 * Held as a field and reused by each fallback query in getContactName, which closes the
	 * previous cursor before opening the next.
	 */
	private Cursor cur;
	/**
	 * Shared "app_data" preferences; the receiver reassigns it from its own context, and
	 * menu_deleteChat reads it through the class name.
	 */
	private static SharedPreferences settings;

	
	

	/**
	 * onCreate passes this to setContentView.
	 */
	@Override
	protected int getLayoutResourceId() {
		return R.layout.activity_chat_rooms;
	}
	
	
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getLayoutResourceId());
        
		// On API 10 and above, StrictMode is relaxed so disk or network calls made on the UI
		// thread are not flagged.
		if (android.os.Build.VERSION.SDK_INT > 9) 
		{
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
		
		contexto = this.getApplicationContext();
		cr = getContentResolver();		
		settings = getSharedPreferences("app_data", 0);

		lista = (ListView) findViewById(R.id.listview_chatrooms);

		vibrator = (Vibrator) contexto.getSystemService(Context.VIBRATOR_SERVICE);

		et = (EditText) findViewById(R.id.EditTextSearchChats);
		
		icotextoBar = (TextView) findViewById(R.id.TextView01);

		mLoginTextView 		= (TextView) findViewById(R.id.login_status_message);
		mLoginFormView 		= findViewById(R.id.login_form);
		mLoginStatusView 	= findViewById(R.id.login_status);

		settings = getSharedPreferences("app_data", 0);
		USERNAME = settings.getString("username", "");
		PASSWORD = settings.getString("password", "");
		
		// Marks the single-chat screen as inactive with no partner and this screen as active;
		// onStop clears isChatRoomsActive again.
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("isChatActivityActive", false);
		editor.putString("withChatUser", "");
		editor.putBoolean("isChatRoomsActive", true);
		editor.commit();

		// The spinner is shown only before the first load, and readAndloadFromDB.onPostExecute
		// hides it and clears first.
		if (ChatRooms.first)
		{
			showProgressChatRoom(true);
		}

		
		aq = new AQuery(this);
		// Needed for onCreateContextMenu to run on a long press; the long-click listener below
		// returns false so the press still reaches this menu.
		registerForContextMenu(lista);

		Log.d("CHATROOM","1111111111111111111111111111111111111111111111");

        
		
		// *************************************************************************************
		//  MANEJADOR DE EVENTOS DE ABERTURA DEL TECLADO
		// *************************************************************************************
        final View activityRootView = findViewById(R.id.contacts_layout_1);
		activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() 
		{
		    @Override
		    public void onGlobalLayout() 
		    {
		    	Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_ChatRoomsActivity); 
		        // The root view stays full height while the content view shrinks when the keyboard
		        // opens. For example, a root of 1920 with content of 1100 gives 820 and hides the
		        // toolbar, while 1920 against 1850 gives 70 and shows it. The 100 is in raw
		        // pixels, not density-independent units.
		        int heightDiff = activityRootView.getRootView().getHeight() - activityRootView.getHeight();
		        if (heightDiff > 100) 
		        { // if more than 100 pixels, its probably a keyboard...
		            //ok now we know the keyboard is up...
		            toolbar.setVisibility(View.GONE);
		        }
		        else
		        {
		        	//ok now we know the keyboard is down...
		        	toolbar.setVisibility(View.VISIBLE);
		        }
		    }
		});

		

		Log.d("CHATROOM","222222222222222222222222222222222222222222222222222");

		lista.setOnItemClickListener(
			new AdapterView.OnItemClickListener() 
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
				{
					// The item is read from the adapter currently set on the list, so the position
					// follows what the adapter returns for it.
					Rosters chatRoom = (Rosters) lista.getAdapter().getItem(position);
					if (chatRoom != null)
					{
						String texto = chatRoom.get_user();  // user@domain/resource
						// The part before the first "@" becomes the phone to chat with; for
						// example "12345@host/res" gives "12345".
						String[] userydomain = texto.split("@");

						Intent i = new Intent(contexto, ChatActivity.class);
						i.putExtra("get_user", texto);
						i.putExtra("phoneTochat", userydomain[0]);
						i.putExtra("contactName", chatRoom.get_name());
						// The activity is started from the stored context, which may be the
						// application context and not an activity, so it needs
						// FLAG_ACTIVITY_NEW_TASK.
						i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
						contexto.startActivity(i);

						// The item's id is refreshed by user before the update, because
						// updateRosterinBD is keyed on that id.
						chatRoom.set_id(searchRosterIDbyUser(texto));
						String mensaje = chatRoom.get_lastMessage();
						if ((mensaje != null) && !mensaje.trim().equals(""))
						{
							// A three-character direction prefix is removed, so "in:Hello" is
							// saved as "Hello". A null or blank message becomes "". Only the
							// message is passed to updateRosterinBD; every other field argument is
							// null.
							if (mensaje.startsWith("in:") || mensaje.startsWith("bn:"))
							{
								mensaje = mensaje.substring(3);
							}
						}
						else
						{
							mensaje = "";
						}
						
						chatRoom.set_lastMessage(mensaje);
						updateRosterinBD(chatRoom.get_id(), null, null, mensaje, null, null, null);
						adapter.notifyDataSetChanged();
					}
				}
			}
		);



		Log.d("CHATROOM","33333333333333333333333333333333333333333333333333");

		lista.setOnItemLongClickListener(
			new AdapterView.OnItemLongClickListener() 
			{
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) 
				{
					Rosters chatRoom = (Rosters) lista.getAdapter().getItem(position);
					if (chatRoom != null)
					{
						// Vibrates for 80 ms as feedback. Returning false leaves the event
						// unconsumed, so the context menu opens after it.
						vibrator.vibrate(80);
					}
					return false;
				}
			}
		);
			

		Log.d("CHATROOM","4444444444444444444444444444444444444444444444444");

		
		
		
		// *************************************************************************************
		//  MANEJADOR DE EVENTOS DEL CAMPO DE BUSQUEDA PARA FILTRAR
		// *************************************************************************************
		et = (EditText) findViewById(R.id.EditTextSearchChats);		
		et.addTextChangedListener(new TextWatcher() 
		{
			@Override
			public void afterTextChanged(Editable s) 
			{
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) 
			{
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) 
			{
				try 
				{
					// Filters on every keystroke; the catch absorbs the failure while adapter is
					// still null before the first show_ok2.
					adapter.getFilter().filter(s.toString());	
				} 
				catch (Exception e) {
				}
			}
		});
		
		


		Log.d("CHATROOM","55555555555555555555555555555555555555555555555");

		// *************************************************************************************
		// The listener thread is created but never started
        Thread thread = new Thread(new Thread(new Runnable() { 
			@Override
			public void run() 
			{
				loadlisteners();
			}
        }));
        // *************************************************************************************
		Log.d("CHATROOM","666666666666666666666666666666666666666666666666");

		
	}  // FIN DEL ONCREATE





















	
	/**
	 * Uses the shared connection, so it must run after one has been assigned. Only entriesAdded
	 * refreshes the adapter; the other callbacks only print what changed.
	 */
	public void loadlisteners()
	{
		roster = connection.getRoster();
		// accept_all makes the roster accept incoming subscription requests without asking the
		// user.
		roster.setSubscriptionMode(Roster.SubscriptionMode.accept_all);
		roster.addRosterListener(
				new RosterListener() 
				{
					@Override
					public void entriesAdded(Collection<String> addresses) 
					{
						System.out.println("New entry added to roster: " + addresses.toString());
						System.out.println("New entry added to roster: " + addresses.toString());
						System.out.println("New entry added to roster: " + addresses.toString());
						System.out.println("New entry added to roster: " + addresses.toString());

						adapter.notifyDataSetChanged();
					}
					@Override
					public void entriesDeleted(Collection<String> addresses) 
					{
						System.out.println("Entry deleted from roster: " + addresses.toString());
						System.out.println("Entry deleted from roster: " + addresses.toString());
						System.out.println("Entry deleted from roster: " + addresses.toString());
						System.out.println("Entry deleted from roster: " + addresses.toString());
					}
					@Override
					public void entriesUpdated(Collection<String> addresses) 
					{
						System.out.println("Entry updated from roster: " + addresses.toString());
						System.out.println("Entry updated from roster: " + addresses.toString());
						System.out.println("Entry updated from roster: " + addresses.toString());
						System.out.println("Entry updated from roster: " + addresses.toString());
					}
					@Override
					public void presenceChanged(Presence presence) 
					{
						System.out.println("Presence changed in roster: " + presence.toString()+"/"+presence.getFrom()+"/"+presence.getTo());
					}
				}
		);
    }
	

	@SuppressLint("NewApi")
	@Override
	public void onResume() {
		super.onResume();

		// Credentials are re-read on every resume so values written while this screen was paused
		// are picked up before any connection attempt.
		settings = getSharedPreferences("app_data", 0);
		USERNAME = settings.getString("username", "");
		PASSWORD = settings.getString("password", "");
		
		if (ChatRooms.first)
		{
			// Up to API 11 the plain execute is used. Later versions use THREAD_POOL_EXECUTOR so
			// this task runs in parallel and does not queue behind other AsyncTasks on the serial
			// executor.
			if (android.os.Build.VERSION.SDK_INT <= 11)
			{
				retrieveRosters taskRoster = new retrieveRosters();
				taskRoster.execute();  
			}
			else
			{
				retrieveRosters taskRoster = new retrieveRosters();
				taskRoster.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}
		else
		{
			
			// When not first, the list is reloaded from the table only if it is empty, and
			// otherwise just rebound. A null activeRosters does nothing here.
			if (activeRosters != null)
			{
				if (activeRosters.size() <= 0)
				{
					if (android.os.Build.VERSION.SDK_INT <= 11)
					{
						readAndloadFromDB taskRead = new readAndloadFromDB();
						taskRead.execute();
					}
					else
					{
						readAndloadFromDB taskRead = new readAndloadFromDB();
						taskRead.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
				}
				else
				{
					show_ok2();
				}
			}
		}
	}


	
	
	@Override
	public void onStop() {
		super.onStop();
		
		// Uses whichever settings instance was stored last; all instances point to the same
		// "app_data" file.
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("isChatRoomsActive", false);
		editor.commit();
	}

	
	
	@Override
	public void onDestroy()
	{
	    super.onDestroy();
	    System.out.println("onDestroy de ChatRooms");
	}


	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)  
	{
		// Back is consumed and routed to onBackPressed, so the default finish never runs from this
		// key.
		if ((keyCode == KeyEvent.KEYCODE_BACK))
		{    
			this.onBackPressed();
			return true;  
		} 
		return super.onKeyDown(keyCode, event);
	}

	
	
	@Override  
	public void onBackPressed()
	{
		// The flag is cleared before PhoneActivity starts. Because super.onBackPressed is never
		// called, this activity is not finished and stays on the back stack.
		reloadGPSfromPhoneActivity = false;

	    Intent i = new Intent(this, PhoneActivity.class);
	    startActivity(i);
	}
	
	
	
	public void showContacts(View view)
	{
		Intent i = new Intent(this, SelectChatContact.class);
		// Opens the contact picker without a transition animation.
		i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		
		startActivity(i);
	}
	
	
	
	public void showOptions(View view)
	{
		CharSequence[] items = {
				getText(R.string.menu_Profile), 
				getText(R.string.menu_Share) 
			};

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setItems(items, new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int item) 
			{
				// Indexes follow the order of items: 0 opens the profile settings screen and 1
				// shares an invitation.
				if (item == 0)
				{
					Intent i = new Intent(getApplicationContext(), ChatSettings.class);
					i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					startActivity(i);
				}
				else
				if (item == 1)
				{
					Intent sendIntent = new Intent();
					sendIntent.setAction(Intent.ACTION_SEND);
					String introText = getString(R.string.ShareValreVioIntroText);
					String phoneNumber = settings.getString("phone", "");
					// The shared text is the intro string followed by a store link whose referrer
					// parameter carries the saved phone; with no saved phone the parameter is
					// empty.
					String linkGenerated = "https://play.google.com/store/apps/details?id=com.valrevio.zero&referrer=utm_source%3D"+phoneNumber;
					sendIntent.putExtra(Intent.EXTRA_TEXT, (introText+linkGenerated));
					sendIntent.setType("text/plain");
					startActivity(sendIntent);
				}
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}
	

	
	public void searchChats(View view) throws XMPPException
	{
		// isShown is true only when the field and all its ancestors are visible, so a hidden
		// parent also counts as hidden here.
		if (et.isShown())
		{
			icotextoBar.setVisibility(View.VISIBLE);
			et.setVisibility(View.INVISIBLE);
		}
		else
		{
			icotextoBar.setVisibility(View.INVISIBLE);
			et.setVisibility(View.VISIBLE);
		}
	}
	
	
	
	@SuppressLint("NewApi")
	public void refreshList()
	{
		// Same dispatch as the first-resume path in onResume; the server refresh then chains the
		// table reload.
		if (android.os.Build.VERSION.SDK_INT <= 11)
		{
			retrieveRosters taskRoster = new retrieveRosters();
			taskRoster.execute();  
		}
		else
		{
			retrieveRosters taskRoster = new retrieveRosters();
			taskRoster.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	
	
	
	// **************************************************************************************************************
  	// ESTO ES LO USADO PARA CUANDO SE USE UN CLICK LARGO SOBRE LA CELDA
  	// **************************************************************************************************************
  	@Override
  	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
  	{ 
  	    // Inflated on every long press; the handling is in onContextItemSelected.
  	    super.onCreateContextMenu(menu, v, menuInfo); 
  	    MenuInflater inflater = getMenuInflater(); 
  	    inflater.inflate(R.menu.chatrooms, menu); 
  	} 
  	
  	
  	
  	@Override
  	public boolean onContextItemSelected(MenuItem item) 
  	{ 
  		boolean result = true;
    	AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
    	// info.id is passed along, but both handlers find the room by adapter position.
    	int adapterPosition = info.position;
    
    	switch (item.getItemId()) 
  	    { 
  	    case R.id.showContact:
  	    	menu_showContact(info.id, adapterPosition);
  	    	break;
  	    
  	    case R.id.deleteChat:
  	    	menu_deleteChat(info.id, adapterPosition);
  	    	break;
  	    
  	    default:
  	      	// Unknown items go to the superclass, whose return value becomes the result.
  	      	result = super.onContextItemSelected(item);
  	    } 
  	    
  	    return result;
  	}

  	
  	
  	public void menu_showContact(final long id, final int position) 
    {
    	Rosters chatRoom = (Rosters) lista.getAdapter().getItem(position);
    	if (chatRoom != null)
    	{
    	  	Intent i = new Intent(contexto, ChatContactProfile.class);
    	  	i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    		// Passing the room as an extra compiles only because Rosters is Parcelable or
    		// Serializable; ChatContactProfile reads it back under "chatRoomData".
    		i.putExtra("chatRoomData", chatRoom);
    	  	contexto.startActivity(i);
    	} 
    }
  	
  	
  	
    public void menu_deleteChat(final long id, final int position) 
    {
		AlertDialog.Builder dialogo = new AlertDialog.Builder(this);
		dialogo.setMessage(R.string.menu_deleteChat_advise);
		dialogo.setPositiveButton(
			R.string.yes, 
			new DialogInterface.OnClickListener() 
			{
			    @Override
			    public void onClick(DialogInterface dialog, int which) 
			    {
			    	// The room is looked up again when Yes is tapped, using the position captured
			    	// when the menu opened.
			    	Rosters chatRoom = (Rosters) lista.getAdapter().getItem(position);
			    	if (chatRoom != null)
			    	{
			    		SharedPreferences.Editor editor = ChatRooms.settings.edit();
			    		// The stored last message is keyed by the user address itself, the same
			    		// key the receiver reads; setting it to "" drops it.
			    		editor.putString(chatRoom.get_user(),"");
			    		editor.commit();

			    		try
			    		{
			    			RosterPacket packet = new RosterPacket();

			    			// In XMPP, a roster IQ of type set holding an item marked remove asks
			    			// the server to drop that contact from the user's roster.
			    			RosterPacket.Item item = new RosterPacket.Item(
			    				chatRoom.get_user(),
			    				chatRoom.get_name());
			    			
			    			item.setItemType(RosterPacket.ItemType.remove);
			    			packet.setType(IQ.Type.SET);
			    			
			    			packet.addRosterItem(item);
			    			MyChatActivity.connection.sendPacket(packet);
			    		} 
			    		catch (Exception e) 
			    		{
			    			// A send failure is only logged, and the local deletion below still
			    			// goes ahead.
			    			e.printStackTrace();
			    		}

					    // A room made in this session has no id yet: look it up by its user
					    chatRoom.set_id(searchRosterIDbyUser(chatRoom.get_user()));
					    // The Rosters row is deleted by id, then the RostersItems rows whose
					    // idRoster equals that id. Both rely on the id refreshed just above.
					    deleteItemfromTable("Rosters", "id", chatRoom.get_id());
					    deleteItemsOfRosterfromDB("RostersItems", chatRoom.get_id(), "idRoster");

					    // Removal matches by Rosters equality; show_ok2 then rebinds a new adapter
					    // over the shortened list.
					    activeRosters.remove(chatRoom);
					    adapter.notifyDataSetChanged();
					    
					    show_ok2();
			    	}
			    }
			}
		);
		dialogo.setNegativeButton(
			R.string.no,
			new DialogInterface.OnClickListener() 
			{
				@Override
				public void onClick(DialogInterface dialogo2, int id) 
				{
				}
			}
		);
		AlertDialog alert = dialogo.create();
		alert.show();
    }
    
    
    
    public void menu_sendChat(final long id, final int position) 
    {
    }

    	
    
    
    
    
    
    /**
     * Returns "" for null or blank input. Otherwise it returns a contact display name, a name from
     * ContactsDataModel, or the normalised number itself as a last resort. The number must have at
     * least two characters, since the first two are always dropped.
     */
    public String getContactName(final String number)
	{
    	String name = "";
    	if ((number != null) && !number.trim().equals(""))
    	{
	    	String number2 = quitaEspacios(number.substring(2, number.length()));
			settings = getSharedPreferences("app_data", 0);
			String normalized_prefix = settings.getString("normalized_prefix", "");

			String prefix = "00" + normalized_prefix;
			
			int tamTotal = number2.length();
			int tamPrefix = prefix.length();
			// Example with normalized_prefix "34": "ab0034555123" loses "ab", then "0034" matches
			// prefix, leaving "555123". With an empty normalized_prefix only a leading "00" is
			// removed, because every string starts with "".
			int tamNormPrefix = normalized_prefix.length();

			if (number2.startsWith(prefix))
			{
				number2 = number2.substring(tamPrefix, tamTotal);
			}
			else
			if (number2.startsWith(normalized_prefix))
			{
				number2 = number2.substring(tamNormPrefix, tamTotal);
			}

            try
            {
            	// The stored NUMBER has its spaces removed in SQL before comparing. The four
            	// queries try the bare number, then "00"+prefix, "+"+prefix and prefix+number, and
            	// each one runs only if the previous returned no rows.
            	cur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, 	
            			null,
            			"replace("+ContactsContract.CommonDataKinds.Phone.NUMBER+", ' ','') = ?",
            			new String[] {number2}, 
            			null
            			);

            	int pCount = cur.getCount();
            	if (pCount == 0)
            	{
            		cur.close();
            		cur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, 	
            				null,
            				"replace("+ContactsContract.CommonDataKinds.Phone.NUMBER+", ' ','') = ?",
            				new String[] {"00"+normalized_prefix+number2}, 
            				null
            				);

            		if (cur.getCount() == 0)
            		{
    	            	cur.close();
    	            	cur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, 	
    	            			null,
    	            			"replace("+ContactsContract.CommonDataKinds.Phone.NUMBER+", ' ','') = ?",
    	            			new String[] {"+"+normalized_prefix+number2}, 
    	            			null
    	            			);

                		if (cur.getCount() == 0)
                		{
	    	            	cur.close();
	    	            	cur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, 	
	    	            			null,
	    	            			"replace("+ContactsContract.CommonDataKinds.Phone.NUMBER+", ' ','') = ?",
	    	            			new String[] {normalized_prefix+number2}, 
	    	            			null
	    	            			);

                    		int pCount2 = cur.getCount();
                		}
            		}
            	}
            } 
            catch (Exception e) 
            {
                e.printStackTrace();
            }
      
            
            if (cur != null)
            {
	            // Every matching row overwrites name, so the last row's DISPLAY_NAME wins.
	            while (cur.moveToNext()) 
	            {
	                if (android.os.Build.VERSION.SDK_INT <= 11)
	                {
	                	name = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
	                }
	                else
	                {
	                	name = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
	                }
	            }
	            cur.close();
	
	            // When the provider gives no name, the in-memory contact list is tried, and
	            // failing that the normalised number is shown as the name.
	            if (name.trim().equals(""))
	        	{
		        	String NameFromOriginalPhone = getNameFromSpecialChars(number2);
		        	if (NameFromOriginalPhone.trim().equals(""))
		        	{
		        		name = number2;
		        	}
		        	else
		        	{
		        		name = NameFromOriginalPhone;
		        	}
	        	}
            }
    	}
		return name;
	}
    
    
    
    /**
     * A linear scan over every phone of every contact in ContactsDataModel that returns the first
     * exact match after quitaEspacios and trim. The number must be in the same normalised form,
     * and "" means no match.
     */
    public String getNameFromSpecialChars(final String number)
    {
    	String name = "";
    	for( int i = 0; i < ContactsDataModel.contacts.size(); i++ )
		{
			Contact contactItem = ContactsDataModel.contacts.get(i);
			for( int j = 0; j < contactItem.phones().size(); j++ )
			{
				Phone phoneItem = contactItem.phones().get(j);
				String phoneItemTrimmed = quitaEspacios(phoneItem.getPhone());
				if (phoneItemTrimmed.trim().equals(number))
				{
					name = contactItem.name();
					return name;
				}
			}
		}//for
    	return name;
    }
    
    
    
	
	// ****************************************************************************
	//   BUSCA UNA ENTRADA DE ROSTERS QUE CORRESPONDA A UN USUARIO RosterEntry
	// ****************************************************************************
	public Rosters buscaRoster(final RosterEntry rosterEntry)
	{
		// Compares the trimmed stored user with the entry's user exactly. A match is also appended
		// to updatedRosters on every call, so repeated lookups add it again. Returns null when
		// nothing matches.
		Rosters rosters = null;
		for (int j=0;j<activeRosters.size();j++)
		{
			System.out.println("function buscaRoster() "+activeRosters.get(j).get_user().toString());
			if (activeRosters.get(j).get_user().trim().equals(rosterEntry.getUser()))
			{
				updatedRosters.add(activeRosters.get(j));
				rosters = activeRosters.get(j);
				break;
			}
		}
		return rosters;
	}
    
    
    
	private class readAndloadFromDB extends AsyncTask<String, Void, String> 
	{
		// Filled off the UI thread and handed to activeRosters in onPostExecute, while no adapter
		// reads the list.
		private final ArrayList<Rosters> loaded = new ArrayList<Rosters>();

		/**
		 * Reads every Rosters row in table order, with no sorting, into the private loaded list. A
		 * failure sets "KO" but keeps any rows already read.
		 */
		@Override
		protected String doInBackground(String... uri) 
		{
			String s = "OK";
	    	
	        try
	        {
				DatabaseHelper usdbh = new DatabaseHelper(getApplicationContext(), "DBValreVio", null, CommonURLs.databaseVersion);
				SQLiteDatabase db = usdbh.getReadableDatabase();
	        
		        if (db != null)
		        {
		            // The getInt and getString indexes below (0 to 7) depend on this column order.
		            String[] campos = new String[] {"id","user","name","lastMessage","avatarUri","dateLastroster","filePath", "status"};
		        	Cursor c = db.query("Rosters" /*tabla*/, campos /*campos*/, null /*where*/, null /*whereArgs*/, null, null, null);

		        	Log.d(TAG_DB,"******** CAMPOS DE LA TABLA Rosters *******");

		        	if (c.moveToFirst()) 
		        	{
		 	            //Recorremos el cursor hasta que no haya más registros
		 	            do 
		 	            {
		 	            	Log.d(TAG_DB,"id             : "+c.getString(0));
		 	            	Log.d(TAG_DB,"user           : "+c.getString(1));
		 	            	Log.d(TAG_DB,"name           : "+c.getString(2));
		 	            	Log.d(TAG_DB,"lastMessage    : "+c.getString(3));
		 	            	Log.d(TAG_DB,"avatarUri      : "+c.getString(4));
		 	            	Log.d(TAG_DB,"dateLastRoster : "+c.getString(5));
		 	            	Log.d(TAG_DB,"filePath       : "+c.getString(6));
		 	            	Log.d(TAG_DB,"status         : "+c.getString(7));

		 	            	Rosters tmpRoster = new Rosters();
		 	            	tmpRoster.set_id(c.getInt(0));
		 	            	tmpRoster.set_user(c.getString(1));
		 	            	tmpRoster.set_name(c.getString(2));
		 	            	tmpRoster.set_lastMessage(c.getString(3));
		 	            	tmpRoster.set_avatarUri(c.getString(4));
		 	            	tmpRoster.set_dateLastroster(c.getString(5));
		 	            	tmpRoster.set_filePath(c.getString(6));
		 	            	tmpRoster.set_status(c.getString(7));
		 	            	
		 	            	loaded.add(tmpRoster);
		 	            	Log.d(TAG_DB,"-----------------------------------------------------");
		 	            } 
		 	            while(c.moveToNext());
		 	        }

		        	Log.d(TAG_DB,"********** FIN DE LA TABLA Rosters **********");
		        	
		 	        c.close();
			        db.close();
		        }
				
	        }
			catch (Exception e) 
			{
				e.printStackTrace();
				s = "KO";
			}
	        return s;
		}
		
		

		@Override
		protected void onPostExecute(String result) 
		{
			// onPostExecute never checks the result, so after a failure it still installs whatever
			// was loaded, possibly nothing. The list is cleared and refilled on the UI thread
			// rather than replaced, so existing references to activeRosters see the new rows.
			activeRosters.clear();
			activeRosters.addAll(loaded);
			if (ChatRooms.first)
			{
				try
				{
					// Hiding the spinner is guarded so that a torn-down view cannot stop first
					// from being cleared and the list from being bound.
					showProgressChatRoom(false);
				}
				catch (Exception e)
				{
				}
				ChatRooms.first = false;
			}
			 
			// Always rebinds, even when the load failed and the list is empty.
			show_ok2();
		}
	}
	

    
	private class retrieveRosters extends AsyncTask<String, Void, String> 
	{
		@Override
		protected String doInBackground(String... uri) 
		{
			String s = "OK";
	    	
	        try
	        {
	        	// The connection comes from getInstance with the stored credentials and server
	        	// settings. Its exceptions are printed, and the roster step below then runs with
	        	// whatever connection holds.
	        	connection = ChatRooms.getInstance(USERNAME, PASSWORD, contexto, SERVER, PORT, SERVER2);
	        } 
	    	catch (XMPPException e) 
	    	{
	    		try
	    		{
	    			e.printStackTrace();
	    		}
	    		catch (Exception ex)
	    		{
	    			ex.printStackTrace();
	    			s = "KO";
	    			return s;
	    		}
	    	}
	    	catch (Exception e) 
			{
	    		try
	    		{
	    			e.printStackTrace();
	    		}
	    		catch (Exception ex)
	    		{
	    			ex.printStackTrace();
	    			s = "KO";
	    			return s;
	    		}
			}

	        try
	        {
				// If there is no usable connection this throws, and the outer catch returns "KO";
				// onPostExecute still reloads from the table, so stored rooms appear even offline.
				roster = connection.getRoster();
				roster.setSubscriptionMode(Roster.SubscriptionMode.accept_all);
	        
				Collection<RosterEntry> entries = roster.getEntries();

				for (RosterEntry entry : entries) 
				{
					String NameContact = "";
					String status      = "";
					String lastMessage = "";
					try
					{	
						Presence entryPresence = roster.getPresence(entry.getUser());

						String[] xPhoneSubs = entry.getUser().split("@");
						// The name is resolved from the local part of the roster address, which
						// getContactName treats as a phone number.
						NameContact = getContactName(xPhoneSubs[0]); 


						// *****************************************************************
						//    ESTABLECE EL STATUS DE LA ACTIVIDAD DEL USUARIO
						// *****************************************************************
						String presenceStr = entryPresence.getType().name(); 

		            	// Only "available" and "unavailable" map to localised strings; any other
		            	// presence type name, such as "subscribe", is stored as is. If this block
		            	// throws, name and status stay "".
		            	if (presenceStr.trim().equals("available"))
		            	{
		            		status = contexto.getString(R.string.presence_available);
		            	}
			            else
						if (presenceStr.trim().equals("unavailable"))
						{
							status = contexto.getString(R.string.presence_unavailable);
						}
						else
						{
							status = entryPresence.getType().name();
						}
		            }
					catch(Exception e)
		            {
		            	e.printStackTrace();
		            }
			            
		            // An existing row has only its name updated, and the status is left untouched.
		            // A new row gets the name, an empty message, the user address a second time,
		            // "" and the computed status.
		            if (CheckIsDataAlreadyInDBorNot("Rosters","user",entry.getUser()))
		            {
		            	updateRosterinBDwithUSER(entry.getUser(), NameContact, null, null, null, null, null);
		            }
		            else
		            {
		            	insertarRoster(entry.getUser(), NameContact, lastMessage, entry.getUser(), "", status);
		            }
						            
		             // ************************************************************************	
					   final MyDWAvatarAsyncTask DWAvatarTask = new MyDWAvatarAsyncTask(contexto, entry.getUser(), connection)
					   {
						     @Override
						     protected void onResultOK(String path)
						     {
						    	 // Runs when the avatar download reports a path. After a 100 ms
						    	 // pause, the image is set through AQuery with memory and file
						    	 // caching and default_user_icon as the fallback, on the view that
						    	 // aq resolves for cell_image.
						    	 if (path != null && !path.trim().equals(""))
						    	 {
	    				         	try 
	    				         	{
										Thread.sleep(100);
									} 
	    				         	catch (InterruptedException e) 
	    				         	{
										e.printStackTrace();
									}
	    				         	aq.id(R.id.cell_image).image(path, true, true, 0, R.drawable.default_user_icon);
						    	 }
						     }
					   };
				       // One download task starts per roster entry while the loop continues; none
				       // of them is awaited before this task returns.
				       DWAvatarTask.exec();
					}
	            
				return s;
			}
			catch (Exception e)
			{
				e.printStackTrace();
				return "KO";
			}
		}
		
		

		@SuppressLint("NewApi")
		@Override
		protected void onPostExecute(String result) 
		{
			// After any server refresh, successful or not, the table is reloaded so the list shows
			// what is stored.
			if (android.os.Build.VERSION.SDK_INT <= 11)
			{
				readAndloadFromDB taskRead = new readAndloadFromDB();
				taskRead.execute();
			}
			else
			{
				readAndloadFromDB taskRead = new readAndloadFromDB();
				taskRead.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}
	}
	    	
	    
    
    public static void show_ok2() 
	{
		// Builds a new adapter over the shared list each time instead of notifying the old one. It
		// needs contexto and lista to be set already.
		adapter = new ChatRoomsListAdapter(contexto, activeRosters);
		lista.setAdapter(adapter);
	}


    @TargetApi(13)
	public boolean showProgressChatRoom(final boolean show) 
	{
		// From API 13 the status and form views cross-fade using the system short animation time.
		// Below that, their visibility simply switches.
		if (android.os.Build.VERSION.SDK_INT >= 13) 
	    {
	        // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
	        // for very easy animations. If available, use these APIs to fade-in
	        // the progress spinner.
	        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
	        
	        // Both views are made visible before animating so the one fading in can be seen. Each
	        // end listener then sets the final state, so the faded-out view becomes GONE and stops
	        // taking layout space.
	        mLoginStatusView.setVisibility(View.VISIBLE);
	        mLoginStatusView.animate().setDuration(shortAnimTime).alpha(show ? 1 : 0).setListener(new AnimatorListenerAdapter() 
	        {
	            @Override
	            public void onAnimationEnd(Animator animation) 
	            {
	    	        mLoginStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
	            }
	        });

	        mLoginFormView.setVisibility(View.VISIBLE);
	        mLoginFormView.animate().setDuration(shortAnimTime).alpha(show ? 0 : 1).setListener(new AnimatorListenerAdapter() 
	        {
	            @Override
	            public void onAnimationEnd(Animator animation) 
	            {
	            	mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
	            }
	        });
	    } 
		else 
	    {
	        // The ViewPropertyAnimator APIs are not available, so simply show
	        // and hide the relevant UI components.
	        mLoginStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
	        mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
	    }
		
		// Returns the requested state unchanged so callers can chain on it.
		return show;
	}
	
	
	
	/**
	 * Static nested receiver that updates or adds the room for an incoming chat message using only
	 * the class's static state. It needs chatUserReceived and phoneUserReceived as non-blank
	 * extras, and reads the message text from preferences under the user key.
	 */
	public static class MyNotificationReceiver extends BroadcastReceiver 
    {
    	private ContentResolver contactResolver;
    	private Cursor contactCursor;

    	@SuppressLint("NewApi")
		@Override 
        public void onReceive(Context context, Intent intent) 
        {
    		String chatUserReceived  = intent.getStringExtra("chatUserReceived");
    		String phoneUserReceived = intent.getStringExtra("phoneUserReceived");
    		
    		settings = context.getSharedPreferences("app_data", 0);
    		String lastmessagefromUserChatReceived = settings.getString(chatUserReceived, "");
    		
    		// Replaces the shared context with the receiver's one, which later show_ok2 and item
    		// clicks also use.
    		contexto = context;
    		
    		if ( (chatUserReceived != null) && (phoneUserReceived != null) &&
  				     (!chatUserReceived.trim().equals("")) && (!phoneUserReceived.trim().equals("")) )
    		{
    			Rosters rosterItem = null;
    			int indexOfRosterinList = 0;

    			// The load started here finishes later on the UI thread, after this method has
    			// returned, so the search below cannot see its rows.
    			if (activeRosters == null) 
				{
					if (android.os.Build.VERSION.SDK_INT <= 11)
					{
						readAndloadFromDB2 taskRead = new readAndloadFromDB2();
						taskRead.execute();
					}
					else
					{
						readAndloadFromDB2 taskRead = new readAndloadFromDB2();
						taskRead.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
				}
    			
    			
    			// A linear search on the trimmed user that stops at the first match. If nothing
    			// matches, rosterItem stays null and the index stays 0.
    			for (int i=0; i < activeRosters.size(); i++)
    		    {
    		    	Rosters roster = activeRosters.get(i);
    		    	String rosterUserTmp = roster.get_user().trim();
    		    	if (rosterUserTmp.equals(chatUserReceived))
    		    	{
    		    		rosterItem = roster;
    		    		indexOfRosterinList = i;
    		    		break;
    		    	}
    		    }
		    			
    			Date date = new Date() ;
    			
    			// The timestamp is day/month/four-digit year followed by 24-hour time, using the
    			// default locale.
    			DateFormat hourdateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss") ;
    			String date_now = hourdateFormat.format(date);

    			// Image messages, with or without the "in:" prefix, are saved as "in:" followed by
    			// the localised image label, so the list shows that label instead of the raw text.
    			if (lastmessagefromUserChatReceived.startsWith("in:Image")
    					|| lastmessagefromUserChatReceived.startsWith("Image"))
    			{
    				lastmessagefromUserChatReceived = "in:" + context.getString(R.string.image);
    			}
    			
    			if (CheckIsDataAlreadyInDBorNot("Rosters","user",chatUserReceived))
	       		{
    				try
    				{
	   	            	// If the user has a row but no list entry, rosterItem is null and the
	   	            	// catch lets the table update below still run.
	   	            	rosterItem.set_dateLastroster(date_now);
	   	            	rosterItem.set_lastMessage(lastmessagefromUserChatReceived);
	   	            	
	   	            	activeRosters.set(indexOfRosterinList, rosterItem);
    				}
    				catch (NullPointerException e)
    				{
    					e.printStackTrace();
    				}

    				updateRosterinBDwithUSER(chatUserReceived, null, lastmessagefromUserChatReceived, null, null, null, null);
	       		}
	       		else
	       		{
	       			// Falls back to the raw phone extra when no content resolver can be obtained.
	       			String  name = phoneUserReceived;
	       			
	       			try
					{
						contactResolver = context.getContentResolver();
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
	       			
					if (contactResolver != null)
					{
						name = getContactName2(phoneUserReceived, context);
					}
	       			
	       			// This new room has no id; the delete path looks the id up by user for that
	       			// reason.
	       			Rosters newRoster = new Rosters();
   	            	newRoster.set_user(chatUserReceived);
   	            	newRoster.set_name(name);
   	            	newRoster.set_dateLastroster(date_now);
   	            	newRoster.set_lastMessage(lastmessagefromUserChatReceived);
   	            	
   	            	// Only user, name and message are stored; the other fields are written as "".
   	            	insertarRoster(chatUserReceived, name, lastmessagefromUserChatReceived, "", "", "");

   	            	activeRosters.add(newRoster);
   	            	
    	 		    // Starts an avatar download on the shared connection with no result handler,
    	 		    // so the list picks up the image only when it is next rebuilt.
    	 		    MyDWAvatarAsyncTask DWAvatarTask = new MyDWAvatarAsyncTask(context, chatUserReceived, connection);
   	            	DWAvatarTask.exec();
	       		}
	       		
	       		try
	       		{
	       			// The adapter may still be null if the list screen never bound one, so the
	       			// failure is ignored.
	       			adapter.notifyDataSetChanged();
	       		}
	       		catch (Exception e)
	       		{ }
    		}
        }
        
        

        /**
         * Follows the same steps as getContactName, including the two-character minimum and four
         * fallback queries. It uses this receiver's contactResolver, which onReceive must set
         * first, and normalises with quitaEspaciosnoMyActivity.
         */
        public String getContactName2(final String number, Context context) 
    	{
        	String name = "";
        	if ((number != null) && !number.trim().equals(""))
        	{
    	    	String number2 = quitaEspaciosnoMyActivity(number.substring(2, number.length()));
				settings = context.getSharedPreferences("app_data", 0);
				String normalized_prefix = settings.getString("normalized_prefix", "");

				String prefix = "00" + normalized_prefix;
				
				int tamTotal = number2.length();
				int tamPrefix = prefix.length();
				int tamNormPrefix = normalized_prefix.length();

				if (number2.startsWith(prefix))
				{
					number2 = number2.substring(tamPrefix, tamTotal);
				}
				else
				if (number2.startsWith(normalized_prefix))
				{
					number2 = number2.substring(tamNormPrefix, tamTotal);
				}

                try
                {
                	contactCursor = contactResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, 	
                			null,
                			"replace("+ContactsContract.CommonDataKinds.Phone.NUMBER+", ' ','') = ?",
                			new String[] {number2}, 
                			null
                			);

                	int pCount = contactCursor.getCount();
                	if (pCount == 0)
                	{
		                contactCursor.close();
		                contactCursor = contactResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, 	
		            			null,
		            			"replace("+ContactsContract.CommonDataKinds.Phone.NUMBER+", ' ','') = ?",
		            			new String[] {"00"+normalized_prefix+number2}, 
		            			null
		            			);
                		
                		if (contactCursor.getCount() == 0)
                		{
    		                contactCursor.close();
    		                contactCursor = contactResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, 	
    		            			null,
    		            			"replace("+ContactsContract.CommonDataKinds.Phone.NUMBER+", ' ','') = ?",
    		            			new String[] {"+"+normalized_prefix+number2}, 
    		            			null
    		            			);
    		            
                			if (contactCursor.getCount() == 0)
                			{
        		                contactCursor.close();
        		                contactCursor = contactResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, 	
        		            			null,
        		            			"replace("+ContactsContract.CommonDataKinds.Phone.NUMBER+", ' ','') = ?",
        		            			new String[] {normalized_prefix+number2}, 
        		            			null
        		            			);

    		            		int pCount2 = contactCursor.getCount();
                			}
                		}
                	}
                }
                catch (Exception e) 
                {
                    e.printStackTrace();
                }
          
                
                // Every matching row overwrites name, so the last row's DISPLAY_NAME is returned.
                if (contactCursor != null)
                {
	                while (contactCursor.moveToNext()) 
	                {
		                if (android.os.Build.VERSION.SDK_INT <= 11)
		                {
		                	name = contactCursor.getString(contactCursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
		                }
		                else
		                {
		                	name = contactCursor.getString(contactCursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
		                }
	                }
	                contactCursor.close();
	                
	                if (name.trim().equals(""))
		        	{
			        	String NameFromOriginalPhone = getNameFromSpecialChars(number2);
			        	if (NameFromOriginalPhone.trim().equals(""))
			        	{
			        		name = number2;
			        	}
			        	else
			        	{
			        		name = NameFromOriginalPhone;
			        	}
		        	}
                }
        	}
    		return name;
    	}
        
        
    	

        /**
         * Same scan as the outer getNameFromSpecialChars, but normalising with the static
         * quitaEspaciosnoMyActivity so the receiver does not need an activity instance.
         */
        public String getNameFromSpecialChars(final String number)
        {
        	String name = "";
        	for( int i = 0; i < ContactsDataModel.contacts.size(); i++ )
    		{
    			Contact contactItem = ContactsDataModel.contacts.get(i);
    			for( int j = 0; j < contactItem.phones().size(); j++ )
    			{
    				Phone phoneItem = contactItem.phones().get(j);
    				String phoneItemTrimmed = quitaEspaciosnoMyActivity(phoneItem.getPhone());
    				if (phoneItemTrimmed.trim().equals(number))
    				{
    					name = contactItem.name();
    					return name;
    				}
    			}
    		}//for
        	return name;
        }
        
        
        
        public static String quitaEspaciosnoMyActivity(final String texto)
    	{
    		String unTexto = texto;
    		
    		try
    		{
    	        // StringTokenizer splits on space, tab, newline, carriage return and form feed.
    	        // Joining the tokens removes them all, and every "-" is then dropped: "555 12-34"
    	        // becomes "5551234". A null input makes the tokenizer throw; the catch then
    	        // returns null.
    	        StringTokenizer tokens = new StringTokenizer(texto);
    	        unTexto = "";
    	        while (tokens.hasMoreTokens()) 
    	        {
    	        	unTexto += tokens.nextToken();
    	        }
    	
    			unTexto = unTexto.toString();
    			unTexto = unTexto.trim();
    	        if (unTexto.contains("-"))
    	        {
    	        	unTexto = unTexto.toString();
    	        	unTexto = unTexto.replace("-", "");
    	        }
    			
    		}
    		catch (Exception e)
    		{
    			e.printStackTrace();
    		}
    		
    		return unTexto;
    	}

        
        
        
    	private class readAndloadFromDB2 extends AsyncTask<String, Void, String> 
    	{
    		// Filled off the UI thread and handed to activeRosters in onPostExecute.
    		private final ArrayList<Rosters> loaded = new ArrayList<Rosters>();

    		@Override
    		protected String doInBackground(String... uri) 
    		{
    			String s = "OK";
    	    	
    	        try
    	        {
    				// Opens the database through the shared contexto, because the receiver has no
    				// activity context here.
    				DatabaseHelper usdbh = new DatabaseHelper(ChatRooms.contexto, "DBValreVio", null, CommonURLs.databaseVersion);
    				SQLiteDatabase db = usdbh.getReadableDatabase();
    	        
    		        if (db != null)
    		        {
    		            String[] campos = new String[] {"id","user","name","lastMessage","avatarUri","dateLastroster","filePath", "status"};
    		        	// Same query and column order as readAndloadFromDB; it leaves the first
    		        	// flag and the progress view alone.
    		        	Cursor c = db.query("Rosters" /*tabla*/, campos /*campos*/, null /*where*/, null /*whereArgs*/, null, null, null);

    		        	Log.d(TAG_DB,"******** CAMPOS DE LA TABLA Rosters *******");


    		        	if (c.moveToFirst()) 
    		 	        {
    		 	            //Recorremos el cursor hasta que no haya más registros
    		 	            do 
    		 	            {
    		 	            	Log.d(TAG_DB,"id             : "+c.getString(0));
    		 	            	Log.d(TAG_DB,"user           : "+c.getString(1));
    		 	            	Log.d(TAG_DB,"name           : "+c.getString(2));
    		 	            	Log.d(TAG_DB,"lastMessage    : "+c.getString(3));
    		 	            	Log.d(TAG_DB,"avatarUri      : "+c.getString(4));
    		 	            	Log.d(TAG_DB,"dateLastRoster : "+c.getString(5));
    		 	            	Log.d(TAG_DB,"filePath       : "+c.getString(6));
    		 	            	Log.d(TAG_DB,"status         : "+c.getString(7));
    		 	            	
    		 	            	Rosters tmpRoster = new Rosters();
    		 	            	tmpRoster.set_id(c.getInt(0));
    		 	            	tmpRoster.set_user(c.getString(1));
    		 	            	tmpRoster.set_name(c.getString(2));
    		 	            	tmpRoster.set_lastMessage(c.getString(3));
    		 	            	tmpRoster.set_avatarUri(c.getString(4));
    		 	            	tmpRoster.set_dateLastroster(c.getString(5));
    		 	            	tmpRoster.set_filePath(c.getString(6));
    		 	            	tmpRoster.set_status(c.getString(7));
    		 	            	
    		 	            	loaded.add(tmpRoster);

    		 	            	Log.d(TAG_DB,"-----------------------------------------------------");
    		 	            } 
    		 	            while(c.moveToNext());
    		 	        }

    		        	Log.d(TAG_DB,"********** FIN DE LA TABLA Rosters **********");

    		 	        c.close();
    			        db.close();
    		        }
    				
    	        }
    			catch (Exception e) 
    			{
    				e.printStackTrace();
    				s = "KO";
    			}
    	        return s;
    		}
    		
    		
    		@Override
    		protected void onPostExecute(String result) 
    		{
    			activeRosters.clear();
    			activeRosters.addAll(loaded);
    			show_ok2();
    		}
    	}

    }
		
}
