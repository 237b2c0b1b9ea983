/*
 * Holds a lane's name, color string and numeric ID, built from explicit values or a cursor row,
 * with identity given by the ID alone.
 */
package com.lornebex.android.Model;

import android.database.Cursor;

import com.lornebex.android.Data.LornebexContentProvider;

import java.io.Serializable;

public class Lane implements Serializable {

	private static final long serialVersionUID = 1L;
	private String name;
	private int laneID;
	private String color;
	
	private Lane(){
		
	}
	
	public Lane(String _name, String _color, int _laneID){
		this.name = _name;
		this.color = _color;
		this.laneID = _laneID;
	}
	
	/**
	 * Reads the cursor's current row, so it must already be positioned there.
	 */
	public Lane(Cursor c){
		this();
		String _name = c.getString(c.getColumnIndex(LornebexContentProvider.KEY_LANE_NAME));
		int _laneID = c.getInt(c.getColumnIndex(LornebexContentProvider.KEY_LANE_LCID));
		String _color = c.getString(c.getColumnIndex(LornebexContentProvider.KEY_LANE_COLOR));

		this.name = _name;
		this.laneID = _laneID;
		this.color = _color;
	}
	
	public String getName() {
		// Trims on each read; a null name throws NullPointerException.
		return name.trim();
	}
	
	public String getColor() {
		return this.color;
	}
	
	public int getLaneID(){
		return this.laneID;
	}

	@Override
	public boolean equals(Object o) {
		// Compares only laneID, so lane 3 "Red" equals lane 3 "Blue".
		return (o instanceof Lane) && (this.laneID == ((Lane) o).laneID);
	}
	
}
