/*
 * Checked exception that wraps either an underlying cause or a message text, passing each straight
 * to Exception.
 */
package com.jalrarel.jalrarel.exceptions;

public class HWIZITXMPPAdressMalformedException extends Exception {

	private static final long serialVersionUID = 1L;

	public HWIZITXMPPAdressMalformedException(Throwable e) {
		super(e);
	}

	public HWIZITXMPPAdressMalformedException(String e) {
		super(e);
	}

}
