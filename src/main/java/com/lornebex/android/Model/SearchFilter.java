/*
 * Plain mutable holder for a named, ordered, switchable query.
 */
package com.lornebex.android.Model;

public class SearchFilter {

	public int id;
	public int order;
	public boolean enabled;
	public String name;
	public String query;

}
