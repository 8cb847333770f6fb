/*
 * Holds the localized texts of the connection preference page, read from the preferences messages
 * bundle when the class is first loaded. NLS fills each public static field from the key of the
 * same name. PreferencesTest compares the page's error text and button label against these fields.
 */
package com.vd.cc.eclipse.client.rest.preferences;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	private static final String BUNDLE_NAME = "com.vd.cc.eclipse.client.rest.preferences.messages"; //$NON-NLS-1$
	public static String DebugServerPage_0;
	public static String DebugServerPage_1;
	public static String DebugServerPage_2;
	public static String DebugServerPage_7;
	public static String DebugServerPage_8;
	public static String DebugServerPage_9;
	public static String DebugServerPage_10;
	public static String DebugServerPage_11;
	public static String DebugServerPage_15;

	static {
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages() {
	}
}
