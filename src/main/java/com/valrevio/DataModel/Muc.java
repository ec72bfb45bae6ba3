/*
 * Holds one group chat as its id, name, date, admin roster id and list of MucItems messages,
 * matching the Muc table's columns; Serializable so it can be stored as an object.
 */
package com.valrevio.DataModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

public class Muc implements Serializable {
	
	
	private static final long serialVersionUID = 7877567983894578636L;
	
	private int _idMuc;
	private String _name;
	private Date _date;
	private int _admin;
	private ArrayList<MucItems> _MucItems;
		
	
	
	

	public Muc() {
		
		super();
	}

	/**
	 * A null item list becomes an empty one here, while the no-argument constructor leaves it
	 * null.
	 */
	public Muc(int idMuc, String name, Date date, int admin,
			ArrayList<MucItems> MucItems) {
		super();
		_idMuc = idMuc;
		_name = name;
		_date = date;
		_admin = admin;
		_MucItems = MucItems;
		
		if(_MucItems==null){
			_MucItems=new ArrayList<MucItems>();
		}
		
	}

	
	public static long getSerialversionuid() {
		return serialVersionUID;
	}

	public int get_idMuc() {
		return _idMuc;
	}

	public void set_idMuc(int _idMuc) {
		this._idMuc = _idMuc;
	}

	public String get_name() {
		return _name;
	}

	public void set_name(String _name) {
		this._name = _name;
	}

	public Date get_date() {
		return _date;
	}

	public void set_date(Date _date) {
		this._date = _date;
	}

	public int get_admin() {
		return _admin;
	}

	public void set_admin(int _admin) {
		this._admin = _admin;
	}



	/**
	 * A null argument is ignored and the current list is kept.
	 */
	public void set_MucItems(ArrayList<MucItems> MucItems) {
		if (MucItems != null) {
			this._MucItems = MucItems;
		}
	}
}
