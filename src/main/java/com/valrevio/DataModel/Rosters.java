/*
 * Serializable chat-room record holding a peer user id, display name, last message, avatar and
 * file paths, a date string, a status, and the room's RostersItems messages. The accessors are
 * plain get/set pairs, and the item list stays non-null once the full constructor has run.
 */
package com.valrevio.DataModel;

import java.io.Serializable;
import java.util.ArrayList;

public class Rosters implements Serializable {
	  
	private static final long serialVersionUID = 7877567983894578634L;
	private int _id;
	private String _user;
	private String _name;
	private String _lastMessage;
	private String _avatarUri;
	private String _dateLastroster;
	private String _filePath;
	private String _status;
	
	

	private ArrayList<RostersItems> _RostersItems;

	/**
	 * Leaves every field at its default, including a null item list, until setters fill them.
	 */
	public Rosters() {

	}

	public Rosters(int id, String user,String name, String lastMessage, String avatarUri,
			String dateLastroster, String filePath, String status,
			ArrayList<RostersItems> RostersItems) {

		this._id = id;
		this._name = name;
		this._user = user;
		this._lastMessage = lastMessage;
		this._avatarUri = avatarUri;
		this._dateLastroster = dateLastroster;
		this._filePath = filePath;
		this._status=status;
		this._RostersItems = RostersItems;
		// A null list becomes an empty one, so callers can add items without a null check.
		if (_RostersItems == null) {
			_RostersItems = new ArrayList<RostersItems>();
		}
	}

	public ArrayList<RostersItems> get_RostersItems() {
		return _RostersItems;
	}

	public String get_status() {
		return _status;
	}

	public void set_status(String _status) {
		this._status = _status;
	}
	
	public String get_user() {
		return _user;
	}

	public void set_user(String _user) {
		this._user = _user;
	}

	public int get_id() {
		return _id;
	}

	public void set_id(int _id) {
		this._id = _id;
	}

	public String get_name() {
		return _name;
	}

	public void set_name(String _name) {
		this._name = _name;
	}
	
	public String get_lastMessage() {
		return _lastMessage;
	}

	public void set_lastMessage(String _lastMessage) {
		this._lastMessage = _lastMessage;
	}

	public String get_avatarUri() {
		return _avatarUri;
	}

	public void set_avatarUri(String _avatarUri) {
		this._avatarUri = _avatarUri;
	}

	public String get_dateLastroster() {
		return _dateLastroster;
	}

	public void set_dateLastroster(String _dateLastroster) {
		this._dateLastroster = _dateLastroster;
	}

	public String get_filePath() {
		return _filePath;
	}

	public void set_filePath(String _filePath) {
		this._filePath = _filePath;
	}

	public void set_RostersItems(ArrayList<RostersItems> RostersItems) {
		// A null argument is ignored and the current list is kept.
		if (RostersItems != null) {
			this._RostersItems = RostersItems;
		}
	}

	public static long getSerialversionuid() {
		return serialVersionUID;
	}
	
	/**
	 * Returns this roster when its trimmed user equals UserName exactly, case-sensitive and with
	 * UserName itself untrimmed, otherwise null. For example, user " 42 " matches "42" but not "
	 * 42".
	 */
	public Rosters getRosterbyUserName(String UserName){
		
		if(_user.trim().equals(UserName))
			return this;
		else
			return null;
			
	}
}
