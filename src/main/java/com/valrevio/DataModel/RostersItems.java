/*
 * Serializable record for one message of a roster: its text or file path, date string, packet id
 * and owning roster id, plus one boolean per content type and per direction. Nothing enforces that
 * exactly one type flag is set, or only one of sent and received, so readers must check each flag.
 */
package com.valrevio.DataModel;

import java.io.Serializable;

public class RostersItems implements Serializable {
	  
	private static final long serialVersionUID = 7877567983894578635L;
	private int _id;
	private String _message;
	private boolean _isText;
	private boolean _isAudio;
	private boolean _isVideo;
	private boolean _isImage;
	private boolean _isLocation;
	private boolean _isContact;
	private boolean _isSent;
	private boolean _isReceived;
	private String _date;
	private String _filepath;
	private String _packetID;
	/**
	 * Numeric roster id the item is tied to. It is stored as given, with no check that such a
	 * roster exists.
	 */
	private int _idRoster;



	/**
	 * Leaves strings null and every flag false, to be filled through the setters.
	 */
	public RostersItems() {

	}

	/**
	 * Argument order differs from field order. idRoster comes second, then message, then the six
	 * type flags (text, audio, video, image, location, contact), then sent, received, date,
	 * filepath and packetID. Swapping two booleans still compiles silently.
	 */
	public RostersItems(int id, int idRoster, String message, boolean isText,
			boolean isAudio, boolean isVideo, boolean isImage,boolean isLocation, boolean isContact,
			boolean isSent, boolean isReceived, String date,String filepath,String packetID) {
		this._id = id;
		this._idRoster=idRoster;
		this._message = message;
		this._isText = isText;
		this._isAudio = isAudio;
		this._isVideo = isVideo;
		this._isImage = isImage;
		this._isLocation=isLocation;
		this._isContact=isContact;
		this._isSent = isSent;
		this._isReceived = isReceived;
		this._date = date;
		this._filepath=filepath;
		this._packetID=packetID;
	}

	
	

	public String get_packetID() {
		return _packetID;
	}

	public void set_packetID(String _packetID) {
		this._packetID = _packetID;
	}

	/**
	 * Static accessor for the serialization id. Changing that id makes items serialized earlier
	 * unreadable.
	 */
	public static long getSerialversionuid() {
		return serialVersionUID;

	}

	public int get_id() {
		return _id;
	}

	public void set_id(int _id) {
		this._id = _id;
	}
	
	public int get_idRoster() {
		return _idRoster;
	}

	public void set_idRoster(int _idRoster) {
		this._idRoster = _idRoster;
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
	
	public String get_date() {
		return _date;
	}

	public void set_date(String _date) {
		this._date = _date;
	}
	
	public String get_filepath() {
		return _filepath;
	}

	public void set_filepath(String _filepath) {
		this._filepath = _filepath;
	}

	public boolean is_isLocation() {
		return _isLocation;
	}

	public void set_isLocation(boolean _isLocation) {
		this._isLocation = _isLocation;
	}

	public boolean is_isContact() {
		return _isContact;
	}

	public void set_isContact(boolean _isContact) {
		this._isContact = _isContact;
	}
	

	

}
