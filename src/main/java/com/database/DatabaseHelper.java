/*
 * Creates and upgrades the app's SQLite schema: a positions table plus roster and group-chat
 * tables whose foreign keys tie messages and members to roster and chat rows. The SQLiteOpenHelper
 * base calls onCreate for a new database file and onUpgrade when the stored version is lower than
 * the one given to the constructor, and both run the SQL strings held in the fields.
 */
package com.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.core.CommonURLs;

public class DatabaseHelper extends SQLiteOpenHelper {

	
	
	/**
	 * Position fixes, with longitude, latitude and time all stored as TEXT.
	 */
	String sqlCreate_Posiciones = "CREATE TABLE Posiciones (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, longitud TEXT,latitud TEXT,hora TEXT)";
	String sqlCreate_Rosters = "CREATE TABLE Rosters (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, user TEXT,name TEXT,lastMessage TEXT,avatarUri TEXT,dateLastroster TEXT,filepath TEXT,status TEXT)";
	/**
	 * One row per one-to-one chat message, tied to a Rosters row by idRoster; each is* column is
	 * an INTEGER used as a boolean, and the tabs inside the string are plain whitespace to SQLite.
	 */
	String sqlCreate_RostersItems = "CREATE TABLE RostersItems (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,idRoster INTEGER NOT NULL,message TEXT,isText \tINTEGER,isAudio\tINTEGER,isVideo\tINTEGER,isImage\tINTEGER,isSent \tINTEGER,isReceived INTEGER,date TEXT,filepath TEXT,packetID TEXT,isLocation INTEGER,isContact INTEGER,FOREIGN KEY(idRoster) REFERENCES Rosters(id))";
	
	// Muc (group chat) tables
	String sqlCreate_Muc = "CREATE TABLE Muc (idMuc INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, name TEXT,date TEXT,admin INTEGER,FOREIGN KEY(admin) REFERENCES Rosters(id))";
	/**
	 * Join table with one row per roster member of a group chat.
	 */
	String sqlCreate_MucMembers = "CREATE TABLE MucMembers (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, idRoster INTEGER NOT NULL,idMuc INTEGER NOT NULL,FOREIGN KEY(idRoster) REFERENCES Rosters(id),FOREIGN KEY(idMuc) REFERENCES Muc(idMuc))";
	String sqlCreate_MucItems = "CREATE TABLE MucItems (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, idMuc INTEGER NOT NULL,fromRoster INTEGER NOT NULL,message TEXT,isText \tINTEGER,isAudio\tINTEGER,isVideo\tINTEGER,isImage\tINTEGER,isSent \tINTEGER,isReceived INTEGER,date TEXT,filepath TEXT,packetID TEXT,isLocation INTEGER,isContact INTEGER,FOREIGN KEY(idMuc) REFERENCES Muc(idMuc),FOREIGN KEY(fromRoster) REFERENCES Rosters(id))";
			
	
	public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(sqlCreate_Posiciones); 
		
		// Chat tables are created only when CommonURLs.databaseVersion is 2; for any other value a
		// new database gets only Posiciones.
		if(CommonURLs.databaseVersion==2){
			Log.d("flujoDB","2 Adding Rosters Table");
			db.execSQL(sqlCreate_Rosters);
			
			Log.d("flujoDB","2 Adding RostersItems Table");
			db.execSQL(sqlCreate_RostersItems);
			
			Log.d("flujoDB","2 Adding Muc Table");
			db.execSQL(sqlCreate_Muc);
			
			Log.d("flujoDB","2 Adding MucMembers Table");
			db.execSQL(sqlCreate_MucMembers);
			
			Log.d("flujoDB","2 Adding MucItems Table");
			db.execSQL(sqlCreate_MucItems);
		}
		
		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, final int oldVersion, final int newVersion) {
		Log.d("flujoDB", String.format("IansSQLiteDatabase.onUpgrade(%d -> %d)", oldVersion, newVersion));
		// Switches on newVersion, not oldVersion, so an upgrade to 1 or 2 runs the same five
		// CREATE TABLE statements, with referenced tables created before the tables that point at
		// them.
		switch(newVersion)
		{
		case 1:
		case 2:
			Log.d("flujoDB","Adding Rosters Table");
			db.execSQL(sqlCreate_Rosters);
			
			Log.d("flujoDB","Adding RostersItems Table");
			db.execSQL(sqlCreate_RostersItems);
			
			Log.d("flujoDB","Adding Muc Table");
			db.execSQL(sqlCreate_Muc);
			
			Log.d("flujoDB","Adding MucMembers Table");
			db.execSQL(sqlCreate_MucMembers);
			
			Log.d("flujoDB","Adding MucItems Table");
			db.execSQL(sqlCreate_MucItems);
			
			break;

		// Any other target version throws, so opening the database fails.
		default:
			throw new IllegalStateException("onUpgrade() with unknown newVersion" + newVersion);
		}
		
	}
	 
}
