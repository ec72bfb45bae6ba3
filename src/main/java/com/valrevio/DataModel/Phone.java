/*
 * Serializable phone number that decides membership by searching for itself inside a shared
 * user-list string held statically on MyActivity. isMember and isMemberMulti read different lists
 * but share one cache flag, so whichever call succeeds first fixes the answer for both.
 */
package com.valrevio.DataModel;

import com.core.MyActivity;

import java.io.Serializable;

public class Phone implements Serializable {
	  
	private static final long serialVersionUID = 6226346956522252171L;
	private String _phone;
	private boolean _isMember;
	private boolean _isMemberSetted = false;
	private boolean _isChecked;
	private String ValrevioUsers;

	public Phone(String phone, boolean isMember, boolean isChecked) {

		this._phone = phone;
		this._isMember = isMember;
		this._isChecked = isChecked;
		// Null is stored as empty. An empty phone matches at index 0 in any list, so it never
		// counts as a member.
		if (_phone == null) {
			_phone = "";
		}
	}

	public Phone(String phone) {

		this(phone, false, false);
	}

	public String getPhone() {
		return this._phone;
	}

	public void setPhone(String _phone) {
		this._phone = _phone;
	}

	public boolean isMember() {

		if (_isMemberSetted == false) {
			ValrevioUsers = com.core.MyActivity.ValreVioUsersList;
			if (ValrevioUsers == null || ValrevioUsers.trim().equalsIgnoreCase("")) {
				ValrevioUsers = com.core.MyActivity.ValreVioUsersList;
			} 
			// While the list is still null, the flag stays false, the current _isMember is
			// returned, and the next call tries again.
			if (ValrevioUsers != null) {

				// Plain substring search. With list "a,123,b" and phone "123", indexOf gives 2, so
				// the number is a member.
				int value = ValrevioUsers.indexOf(_phone);
				// a match at index 0 does not count as membership
				if (value > 0) {
					this._isMember = true;
				} else {
					this._isMember = false;
				}
				this._isMemberSetted = true;

			} 

		}
		return _isMember;
	}

	/**
	 * Same cached lookup as isMember, on the multi-call members list, without the blank-list
	 * check.
	 */
	public boolean isMemberMulti() {

		
		if (_isMemberSetted == false) {
			ValrevioUsers = com.core.MyActivity.ValrevioUsersMulticall;
			if (ValrevioUsers != null) {

				 int value=ValrevioUsers.indexOf(_phone);
				// a match at index 0 does not count as membership
				if (value > 0) {
					this._isMember = true;
				} else {
					this._isMember = false;
				}
				this._isMemberSetted = true;

			} 

		}
		return _isMember;
	}

	public boolean is_isChecked() {
		return _isChecked;
	}

	public void set_isChecked(boolean _isChecked) {
		this._isChecked = _isChecked;
	}
}
