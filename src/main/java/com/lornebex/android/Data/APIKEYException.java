/*
 * Checked exception type declaring no fields or message of its own.
 */
package com.lornebex.android.Data;

public class APIKEYException extends Exception {

	private static final long serialVersionUID = 1L;
}
