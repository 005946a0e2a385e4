// Stand-in for the application server's exception of the same name: PasswordUtil.decode throws it
// for a value that is not in the server's encoded form.
package com.ibm.ISecurityUtilityImpl;

public class InvalidPasswordDecodingException extends Exception {
	public InvalidPasswordDecodingException(String message) {
		super(message);
	}
}
