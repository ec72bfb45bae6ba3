/*
 * Links one roster entry to one group chat by their ids, with its own row id, one object per row
 * of the MucMembers table.
 */
package com.valrevio.DataModel;

import java.io.Serializable;

public class MucMembers implements Serializable {

	
	private static final long serialVersionUID = 7877567983894578638L;
	
	private int _id;
	private int _idRoster;
	private int _idMuc;
	
	

	public MucMembers() {
		super();
	}

	/**
	 * Stores the three ids as given; nothing checks that the referenced roster or chat exists.
	 */
	public MucMembers(int id, int idRoster, int idMuc) {
		super();
		_id = id;
		_idRoster = idRoster;
		_idMuc = idMuc;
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

	public int get_idRoster() {
		return _idRoster;
	}

	public void set_idRoster(int _idRoster) {
		this._idRoster = _idRoster;
	}

	public int get_idMuc() {
		return _idMuc;
	}

	public void set_idMuc(int _idMuc) {
		this._idMuc = _idMuc;
	}
	
	

}
