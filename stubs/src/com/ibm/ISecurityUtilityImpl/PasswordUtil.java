// Stand-in for the application server's password utility: decodes the "{xor}" form that its
// configuration files use for passwords (base64 of the password's bytes, each XOR-ed with '_').
package com.ibm.ISecurityUtilityImpl;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class PasswordUtil {
	private static final String XOR = "{xor}";

	public static String decode(String encoded) throws InvalidPasswordDecodingException {
		if (encoded == null || !encoded.startsWith(XOR)) {
			throw new InvalidPasswordDecodingException("not an encoded password");
		}
		byte[] bytes = Base64.getDecoder().decode(encoded.substring(XOR.length()));
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] ^= '_';
		}
		return new String(bytes, StandardCharsets.UTF_8);
	}
}
