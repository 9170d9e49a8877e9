/*
 * Loads push.properties from the classpath once, during class initialisation, and answers key
 * lookups from it. isCluster and getEnableLog read boolean flags from it.
 */
package com.ai.ipu.push.server.config;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * push.properties from the classpath, read once.
 */
public class PushConfig {

	private static final Properties properties = new Properties();

	static {
		InputStream in = PushConfig.class.getClassLoader().getResourceAsStream("push.properties");
		try {
			// A missing file leaves the properties empty, so every lookup returns null and both
			// flags are false.
			if (in != null) {
				properties.load(in);
				in.close();
			}
		} catch (IOException e) {
			// A read failure makes the class fail to initialise, so every later use of PushConfig
			// fails too.
			throw new ExceptionInInitializerError(e);
		}
	}

	/** The value, or null when absent. */
	public static String getValue(String key) {
		return properties.getProperty(key);
	}

	public static boolean isCluster() {
		// parseBoolean is true only for "true" in any letter case; an absent key or other text
		// gives false.
		return Boolean.parseBoolean(getValue("cluster"));
	}

	public static boolean getEnableLog() {
		return Boolean.parseBoolean(getValue("enableLog"));
	}
}
