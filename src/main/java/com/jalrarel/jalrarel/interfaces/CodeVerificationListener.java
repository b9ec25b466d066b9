/*
 * Single no-argument callback reporting that code verification succeeded.
 */
package com.jalrarel.jalrarel.interfaces;

public interface CodeVerificationListener {
	public void onVerificationSucceeded();
}
