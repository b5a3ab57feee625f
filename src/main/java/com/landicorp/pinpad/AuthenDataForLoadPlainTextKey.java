package com.landicorp.pinpad;

/**
 * Authentication data for loadPlainTextKeyWithAuthen.
 */
public class AuthenDataForLoadPlainTextKey {
	public AuthenDataForLoadPlainTextKey() {
	}
}
