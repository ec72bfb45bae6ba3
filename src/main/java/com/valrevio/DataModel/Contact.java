package com.valrevio.DataModel;

import com.core.MyActivity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A device contact with its phones, membership and checked flags, and image cache keys. It is
 * Java-serialized to preferences, so its field layout must stay readable.
 */
public class Contact implements Serializable {
	/**
	 * Keep this fixed, or previously stored contact lists stop deserializing.
	 */
	private static final long serialVersionUID = 7237872683894546198L;
	private int _id;
	private String _name;
	private String _surnames;
	private ArrayList<Phone> _phones;
	private boolean _isMember=false;
	private boolean _isMemberSetted=false;
	private boolean _isChecked=false;
	private String ValrevioUsers;
	private String ValrevioUsersMulticall;
	private String _imageUri;
	private String _imageUriBig;
	private boolean _isSettedMember;

	/** Contructor for a basic and undefined Contact. */
	public Contact() {
		_phones = new ArrayList<Phone>();
		_isMember=false;
		_isChecked=false;

	}

	/** Constructor for a Contact */
	public Contact(int id, String name, String surnames,
			ArrayList<Phone> phones, boolean isMember, String imageUri, boolean isSettedMember ,String imageUriBig , boolean isChecked) {
		// The name, surnames and phones fixes below run after the assignments, so they see the raw
		// arguments.
		this.set_id(id);
		this._name = name;
		this._surnames = surnames;
		this._phones = phones;
		this._isMember=isMember;
		this._isSettedMember=isSettedMember;
		this._imageUri = imageUri;
		this._imageUriBig = imageUriBig;
		this._isChecked=isChecked;
		/* Manage problematic parameters. */
		if (this._name == null) {
			this._name = "";
		}
		if (this._surnames == null) {
			this._surnames = surnames;
		}
		if (this._phones == null) {
			this._phones = new ArrayList<Phone>();
		}
	}

	
	
	
	
	
	public String get_imageUriBig() {
		return _imageUriBig;
	}

	public void set_imageUriBig(String _imageUriBig) {
		this._imageUriBig = _imageUriBig;
	}

	public boolean is_isChecked() {
		return _isChecked;
	}

	public void set_isChecked(boolean _isChecked) {
		this._isChecked = _isChecked;
	}

	public boolean is_isSettedMember() {
		return _isSettedMember;
	}

	/**
	 * Adds the number to the phones list, unless it is null.
	 */
	
	
	
	public void addPhone (String phonenum, boolean member,boolean checked) {
		// Null numbers are dropped without error.
		if (phonenum != null) {
			Phone phone=new Phone(phonenum,member,checked);
			_phones.add(phone);
		}
	}
	
	public void addPhone (String phonenum) {
		
		addPhone(phonenum,false,false);
	}

	public int id() {
		return _id;
	}

	public void set_id(int _id) {
		this._id = _id;
	}

	public String name() {
		return _name;
	}

	public void setName(String name) {
		if (name != null) {
			this._name = name;
		}
	}

	public String surnames() {
		return _surnames;
	}

	public void setSurnames(String surnames) {
		if (surnames != null) {
			this._surnames = surnames;
		}
	}

	public ArrayList<Phone> phones() {
		return _phones;
	}
	/**
	 * Returns the first phone's number, or "" when the contact has no phones.
	 */
	public String anyPhone() {
		String ret="";
		if (! _phones.isEmpty() && _phones.size()>0) {
			ret= _phones.get(0).getPhone();
		}
		return ret;
	}
	
	/**
	 * Numbers of checked phones in list order. It returns an empty list when none are checked.
	 */
	public List<String> checkedPhones() {
		List<String> ret= new ArrayList<String>();
		if (! _phones.isEmpty() && _phones.size()>0) {
			for (int i = 0; i < _phones.size(); i++) {
				Phone phone = _phones.get(i);
				if(phone.is_isChecked())
					ret.add( _phones.get(i).getPhone());
			}
			
		}
		return ret;
	}

	public void setPhones(ArrayList<Phone> phones) {
		if (phones != null) {
			this._phones = phones;
		}
	}

	/**
	 * 
	 * @return boolean "true" if contact is VALREVIO member and "false" if not.
	 */
	
	public boolean isMember () {
		int size = _phones.size();
		List<Phone> listphones=_phones;
		// Computed only once. Later calls return the cached value even if phones change
		// afterwards.
		if(!this._isMemberSetted){
		if (size >= 1) {
			for(int i=0; i<listphones.size();i++){
				if(listphones.get(i).isMember()){
					_isMember=true;
					break;
				}
			}
		}else {
			ValrevioUsers=MyActivity.ValreVioUsersList;
			if (ValrevioUsers==null || ValrevioUsers.trim().equals("")){
				ValrevioUsers=MyActivity.ValreVioUsersList;
			}
			if (ValrevioUsers.indexOf(anyPhone())>0)
				_isMember=true;
			else
				_isMember=false;
			
		}
		_isMemberSetted=true;
		}
		return _isMember;
	}
	
	/**
	 * Recomputed on every call, apart from the _isMember field that isMember() caches.
	 */
	public boolean isMemberMultiCall() {
		int size = _phones.size();
		List<Phone> listphones=_phones;
		boolean isMemberMulti = false;
		if (size >= 1) {
			for(int i=0; i<listphones.size();i++){
				if(listphones.get(i).isMemberMulti()){
					isMemberMulti=true;
					break;
				}
			}
		}else {
			ValrevioUsersMulticall=MyActivity.ValrevioUsersMulticall;
			if (ValrevioUsersMulticall.indexOf(anyPhone())>0)
				isMemberMulti=true;
			else
				isMemberMulti=false;
			
		}
		
		return isMemberMulti;
	}

	
	
	
	/**
	 * 
	 * @return boolean "true" if contact has one or more phones checked on the list and "false" if no phones checked.
	 */
	
	public boolean isChecked () {
		// With more than one phone, the flag is true only while a phone is checked. With zero or
		// one phone, the stored flag is returned.
		List<Phone> listphones=_phones;
		int size = _phones.size();
		if (size >1){
			_isChecked=false;
			for(int i=0; i<listphones.size();i++){
				if(listphones.get(i).is_isChecked()){
					_isChecked=true;
				}
			}
		}else {
			
			return _isChecked;
		}
		return _isChecked;
	}
	
	/**
	 * 
	 * @return String "imageUri" of the contact's picture location
	 */
	
	public String imageUri() {
		return _imageUri;
	}

	public void setImageUri(String imageUri) {
		this._imageUri = imageUri;
	}

}
