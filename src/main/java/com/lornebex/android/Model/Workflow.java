package com.lornebex.android.Model;

import android.database.Cursor;

import com.lornebex.android.Data.LornebexContentProvider;
import com.lornebex.android.Utilities.General;

import java.io.Serializable;

public class Workflow implements Serializable {

	private long id;
	private String name;
	private General.WorkflowType workflowType;

	/**
	 * @return the id
	 */
	public long getId() {
		return id;
	}

	/**
	 * @param id the id to set
	 */
	public void setId(long id) {
		this.id = id;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the workflowType
	 */
	public General.WorkflowType getWorkflowType() {
		return workflowType;
	}

	/**
	 * @param workflowType the workflowType to set
	 */
	public void setWorkflowType(General.WorkflowType workflowType) {
		this.workflowType = workflowType;
	}

	private Workflow(){}

	/**
	 * Builds a workflow from the cursor's current row.
	 */
	public Workflow(Cursor c){
		this();

		long _id = c.getLong(c.getColumnIndex(LornebexContentProvider.KEY_ID));
		String _name = c.getString(c.getColumnIndex(LornebexContentProvider.KEY_WORKFLOW_NAME));
		int _type = c.getInt(c.getColumnIndex(LornebexContentProvider.KEY_WORKFLOW_TYPE));

		this.id = _id;
		this.name = _name;
		// The stored integer is used as an ordinal of WorkflowType. Reordering the enum constants
		// changes how saved rows are read. A value outside 0 to values().length - 1 throws
		// ArrayIndexOutOfBoundsException.
		this.workflowType = General.WorkflowType.values()[_type];
	}

}
