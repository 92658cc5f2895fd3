package com.calnotor.activiti.utils;

/**
 * Decrypts the Base64 XXTEA text of the configured mail password.
 */
public class XXTEA {

	public static String Decrypt(String data, String key) {
		return org.xxtea.XXTEA.decryptBase64StringToString(data, key);
	}
}
