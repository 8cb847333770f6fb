package com.vd.cc.eclipse.client.rest;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.eclipse.equinox.security.storage.ISecurePreferences;
import org.eclipse.equinox.security.storage.SecurePreferencesFactory;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle.
 */
public class Activator extends AbstractUIPlugin {

	private static Activator plugin = null;

	/**
	 * The open clients; each adds itself and leaves when closed, and all are closed when the
	 * plug-in stops.
	 */
	public final Set<CloudConnectorRestClient> allConnections = new CopyOnWriteArraySet<CloudConnectorRestClient>();

	@Override
	public void start(final BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
	}

	@Override
	public void stop(final BundleContext context) throws Exception {
		for (final CloudConnectorRestClient client : this.allConnections) {
			client.close();
		}
		plugin = null;
		super.stop(context);
	}

	public static Activator getDefault() {
		return plugin;
	}

	/**
	 * @return the plug-in's node in Eclipse's default secure storage, with one child node per host
	 */
	public ISecurePreferences getCredentialsNode() {
		return SecurePreferencesFactory.getDefault().node(getBundle().getSymbolicName());
	}

}
