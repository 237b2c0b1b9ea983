/*
 * Builds a custom field from the current row of a Cursor. Id, name and type are read as always
 * present, while the value, the immutable flag and the possible values are read only when the row
 * has those columns. Only the value can change after construction, through setValue.
 */
package com.lornebex.android.Model;

import android.database.Cursor;

import com.lornebex.android.Data.LornebexContentProvider;

import java.io.Serializable;

/**
 * A custom field of a board or of a task. Both the board's and the task's custom-field rows
 * carry the columns read here.
 */
public class CustomField implements Serializable {

	private static final long serialVersionUID = 1L;
	private final Integer fieldId;
	private final String name;
	private final String type;
	private String value;
	private final boolean immutable;
	private final String possibleValues;

	public CustomField(Cursor c) {
		fieldId = c.getInt(c.getColumnIndex(LornebexContentProvider.KEY_ID));
		name = c.getString(c.getColumnIndex(LornebexContentProvider.KEY_CUSTOM_FIELDS_NAME));
		type = c.getString(c.getColumnIndex(LornebexContentProvider.KEY_CUSTOM_FIELDS_TYPE));
		// getColumnIndex gives -1 for a column the row lacks; that leaves the value "" through
		// setValue, immutable false, and possibleValues null.
		int valueIndex = c.getColumnIndex(LornebexContentProvider.KEY_CUSTOM_FIELDS_VALUE);
		setValue(valueIndex == -1 ? null : c.getString(valueIndex));
		int immutableIndex = c.getColumnIndex(LornebexContentProvider.KEY_CUSTOM_FIELDS_IMMUTABLE);
		// The flag is stored as an integer, and any nonzero value, such as 1, means immutable.
		immutable = immutableIndex != -1 && c.getInt(immutableIndex) != 0;
		int possibleValuesIndex = c.getColumnIndex(LornebexContentProvider.KEY_CUSTOM_FIELDS_POSSIBLE_VALUES);
		possibleValues = possibleValuesIndex == -1 ? null : c.getString(possibleValuesIndex);
	}

	public Integer getFieldId() {
		return fieldId;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	/**
	 * Never null: a field without a value reads as "".
	 */
	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value == null ? "" : value;
	}

	public boolean isImmutable() {
		return immutable;
	}

	public String getPossibleValues() {
		return possibleValues;
	}
}
