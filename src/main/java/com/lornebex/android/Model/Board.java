/*
 * An immutable pair of board id and name; it is Serializable, so it can travel as a serialized
 * extra.
 */
package com.lornebex.android.Model;

import java.io.Serializable;

public class Board implements Serializable {

	private static final long serialVersionUID = 1L;
	private final long id;
	private final String name;

	public Board(long id, String name) {
		this.id = id;
		this.name = name;
	}

	public long getID() {
		return id;
	}

	public String getName() {
		return name;
	}
}
