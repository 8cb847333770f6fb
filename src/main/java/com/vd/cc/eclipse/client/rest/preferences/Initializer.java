/*
 * Sets the default connection preferences in the plug-in's preference store, and defines the key
 * constants that CloudConnectorPropertyPage binds its editors to. These defaults are what the page
 * shows until a user stores other values.
 */
package com.vd.cc.eclipse.client.rest.preferences;

import com.vd.cc.eclipse.client.rest.Activator;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Class used to initialize default preference values.
 */
public class Initializer extends AbstractPreferenceInitializer {

	public static final String PLUGIN_VERSION = "com.vd.cc-eclipse-client-rest.plugin_version";
	public static final String PROTOCOL = "com.vd.cc-eclipse-client-rest.protocol";
	public static final String HOST = "com.vd.cc-eclipse-client-rest.host";
	public static final String PORT = "com.vd.cc-eclipse-client-rest.port";
	
	public static final String CONNECT_TIMEOUT = "com.vd.cc-eclipse-client-rest.connect.timeout";
	public static final String READ_TIMEOUT = "com.vd.cc-eclipse-client-rest.read.timeout";
	
	/**
	 * Constructor for Initializer.
	 */
	public Initializer() {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer#initializeDefaultPreferences()
	 */
	public void initializeDefaultPreferences() {
		IPreferenceStore store = Activator.getDefault().getPreferenceStore();
		// The default version is read from the bundle's Bundle-Version manifest header, so it
		// follows the installed bundle instead of a fixed string.
		store.setDefault(PLUGIN_VERSION, Activator.getDefault().getBundle().getHeaders().get(org.osgi.framework.Constants.BUNDLE_VERSION).toString());
		store.setDefault(PROTOCOL, "https");
		store.setDefault(HOST,"cloud-connector.example");
		store.setDefault(PORT, 443);
		// The connect timeout defaults to 10*1000 = 10000 and the read timeout to 30*1000 = 30000,
		// in whatever unit the consumers of these keys use.
		store.setDefault(CONNECT_TIMEOUT, 10*1000);
		store.setDefault(READ_TIMEOUT, 30*1000);
	}

}
