/*
 * Helpers for AuthClient: copy reads a UTF-8 stream into a string, and randomText draws each
 * character from 62 letters and digits using SecureRandom.
 */
package krc.itv.auth;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.SecureRandom;

public class IOUtils {
	
	public static String copy(InputStream in) throws IOException {
		
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, "utf-8"));
		
		StringBuilder builder = new StringBuilder();
		
		String line;
		while ((line = reader.readLine()) != null) {
			// Each line ends in '\r' whatever its original ending, so "a\nb" becomes "a\rb\r".
			builder.append(line).append('\r');
		}
		
		return builder.toString();
	}
	
	public static String randomText(int length) {
		char[] alphabet = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz".toCharArray();
		SecureRandom random = new SecureRandom();
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < length; i++) {
			builder.append(alphabet[random.nextInt(alphabet.length)]);
		}
		return builder.toString();
	}
	
}
