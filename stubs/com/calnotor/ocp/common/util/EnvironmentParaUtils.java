package com.calnotor.ocp.common.util;

/**
 * Stand-in for the platform's environment settings: a setting is the system property of that
 * name.
 */
public class EnvironmentParaUtils {

	public static String getEnvPra(String name, String defaultValue) {
		return System.getProperty(name, defaultValue);
	}
}
