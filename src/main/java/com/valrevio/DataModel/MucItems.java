/*
 * Holds one group-chat message as plain fields that match the MucItems table: the chat it belongs
 * to, the roster entry that sent it, its text, kind flags, sent and received state, date and media
 * file path. Every field is set through the full constructor or its setter, and nothing checks the
 * values.
 */
package com.valrevio.DataModel;

import java.io.Serializable;
import java.util.Date;

public class MucItems implements Serializable {

	private static final long serialVersionUID = 7877567983894578641L;

	private int _id;
	private int _idMuc;
	/**
	 * Roster id of the sender, matching MucItems.fromRoster, which references Rosters.id.
	 */
	private int _fromRoster;	
	private String _message;
	/**
	 * Kind flags are independent booleans, stored as INTEGER columns in the table; nothing limits
	 * how many are set.
	 */
	private boolean _isText;
	private boolean _isAudio;
	private boolean _isVideo;
	private boolean _isImage;
	private boolean _isSent;
	private boolean _isReceived;
	private Date _date;
	/**
	 * Path of an attached media file for audio, video or image messages.
	 */
	private String _filepath;

	

	public MucItems() {
		
		super();
	}
	
	
	/**
	 * Copies every argument as given, with no null checks or flag validation.
	 */
	public MucItems(int id, int idMuc, int fromRoster, String message,
			boolean isText, boolean isAudio, boolean isVideo,
			boolean isImage, boolean isSent, boolean isReceived, Date date,
			String filepath) {
		super();
		_id = id;		
		_idMuc = idMuc;
		_fromRoster = fromRoster;		
		_message = message;
		_isText = isText;
		_isAudio = isAudio;
		_isVideo = isVideo;
		_isImage = isImage;
		_isSent = isSent;
		_isReceived = isReceived;
		_date = date;
		_filepath = filepath;
	}

	public static long getSerialversionuid() {
		return serialVersionUID;
	}

	
	public int get_id() {
		return _id;
	}


	public void set_id(int _id) {
		this._id = _id;
	}


	public int get_idMuc() {
		return _idMuc;
	}


	public void set_idMuc(int _idMuc) {
		this._idMuc = _idMuc;
	}


	public int get_fromRoster() {
		return _fromRoster;
	}


	public void set_fromRoster(int _fromRoster) {
		this._fromRoster = _fromRoster;
	}


	public String get_message() {
		return _message;
	}

	public void set_message(String _message) {
		this._message = _message;
	}

	public boolean is_isText() {
		return _isText;
	}

	public void set_isText(boolean _isText) {
		this._isText = _isText;
	}

	public boolean is_isAudio() {
		return _isAudio;
	}

	public void set_isAudio(boolean _isAudio) {
		this._isAudio = _isAudio;
	}

	public boolean is_isVideo() {
		return _isVideo;
	}

	public void set_isVideo(boolean _isVideo) {
		this._isVideo = _isVideo;
	}

	public boolean is_isImage() {
		return _isImage;
	}

	public void set_isImage(boolean _isImage) {
		this._isImage = _isImage;
	}

	public boolean is_isSent() {
		return _isSent;
	}

	public void set_isSent(boolean _isSent) {
		this._isSent = _isSent;
	}

	public boolean is_isReceived() {
		return _isReceived;
	}

	public void set_isReceived(boolean _isReceived) {
		this._isReceived = _isReceived;
	}

	public Date get_date() {
		return _date;
	}

	public void set_date(Date _date) {
		this._date = _date;
	}

	public String get_filepath() {
		return _filepath;
	}

	public void set_filepath(String _filepath) {
		this._filepath = _filepath;
	}
	
	


}
