/*
 * Holds one board column's name, two path strings, section, tasks-per-row and position, built
 * either from explicit values or from the current row of a content-provider cursor. It is
 * Serializable so it can be passed whole, and equality rests only on the ID path.
 */
package com.lornebex.android.Model;

import android.database.Cursor;

import com.lornebex.android.Data.LornebexContentProvider;

import java.io.Serializable;

public class Column implements Serializable {

	private static final long serialVersionUID = 1L;
	private String columnIDPath;
	private String columnPath;
	private String name;
	private String description;
	private String section;
	private int tasksPerRow;
	private int position;
	
	public String getColumnIDPath() {
		return this.columnIDPath;
	}
	public void setColumnIDPath(String columnIDPath) {
		this.columnIDPath = columnIDPath;
	}
	public String getColumnPath() {
		return this.columnPath;
	}
	public void setColumnPath(String columnPath) {
		this.columnPath = columnPath;
	}
	
	private Column(){
		
	}
	
	/**
	 * Leaves position at 0 and description null; callers set them afterwards if needed.
	 */
	public Column(String _name,String _columnPath, String _columnIDPath, String _section,
			int _tasksPerRow){
		this.name = _name;
		this.columnPath = _columnPath;
		this.columnIDPath = _columnIDPath;
		this.section = _section;
		this.tasksPerRow = _tasksPerRow;
	}
	
	/**
	 * Reads whichever row the cursor is on, so the caller must position it first; the full-path
	 * column fills columnPath and the path column fills columnIDPath, while description stays
	 * null.
	 */
	public Column(Cursor c){
		this();
		
		String _name = c.getString(c.getColumnIndex(LornebexContentProvider.KEY_COLUMN_NAME));
		String _fullPath = c.getString(c.getColumnIndex(LornebexContentProvider.KEY_COLUMN_FULLPATH));
		String _path = c.getString(c.getColumnIndex(LornebexContentProvider.KEY_COLUMN_PATH));
		String _section = c.getString(c.getColumnIndex(LornebexContentProvider.KEY_COLUMN_SECTION));
		int _tpr = c.getInt(c.getColumnIndex(LornebexContentProvider.KEY_COLUMN_TASKS_PER_ROW));
		int _position = c.getInt(c.getColumnIndex(LornebexContentProvider.KEY_COLUMN_POSITION));
		
		this.name = _name;
		this.columnPath = _fullPath;
		this.columnIDPath = _path;
		this.section = _section;
		this.tasksPerRow = _tpr;
		this.position = _position;
	}
	
	public String getName() {
		// Trims on each read, so a stored " Done " comes back as "Done"; a null name throws
		// NullPointerException here.
		return this.name.trim();
	}
	
	public String getSection() {
		return this.section;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public int getPosition() {
		return position;
	}
	public void setPosition(int position) {
		this.position = position;
	}
	public int getTasksPerRow() {
		return tasksPerRow;
	}

	@Override
	public boolean equals(Object o) {
		// Ignores name and section, so two columns sharing an ID path are equal.
		return (o instanceof Column) && (this.columnIDPath.equals(((Column) o).columnIDPath));
	}
	
}
