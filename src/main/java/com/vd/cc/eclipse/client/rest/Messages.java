/*
 * Loads the REST client's localized texts when the class is first used, filling each public static
 * field from the bundle key of the same name.
 */
package com.vd.cc.eclipse.client.rest;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	private static final String BUNDLE_NAME = "com.vd.cc.eclipse.client.rest.messages"; //$NON-NLS-1$
	public static String CloudConnectorRestClient_7;
	public static String CloudConnectorRestClient_16;

	static {
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages() {
	}
}
