/*
 * Encodes bytes as standard Base64 text without line breaks.
 */
package com.calnotor.activiti.utils;

import java.util.Base64;

public class Base64Coder {

	public static String encode(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}
}
