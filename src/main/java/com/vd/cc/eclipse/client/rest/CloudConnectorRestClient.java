/*
 * Implements the Cloud-Connector interface inside Eclipse by handing every call to a
 * CloudConnector built for the host named in the plug-in preferences, with one cached instance per
 * host string. Each connector is paired with a credentials object that first reads the user name
 * and password from a secure-storage node for that host, and opens a login dialog on the UI thread
 * when no user name is known or the server answers with a SecurityException. Every interface
 * method fetches the current host's connector, calls it, and on a SecurityException asks for
 * credentials and calls itself again. A preference listener either pushes new timeouts into the
 * cached connectors or resets them and empties the cache. The constructor registers the listener
 * and adds the client to the activator's connection list, and close undoes both.
 */
package com.vd.cc.eclipse.client.rest;

import com.gs.vd.eclipse.core.dialog.CredentialsDialog;
import com.vd.cc.api.CloudConnectorI;
import com.vd.cc.client.rest.CloudConnector;
import com.vd.cc.eclipse.client.rest.preferences.Initializer;
import com.vd.communication.data.LoadResultList;
import com.vd.communication.data.ProjectList;
import com.vd.communication.data.TransformationRequest;
import com.vd.communication.data.TransformationResult;
import com.vd.communication.exception.CloudConnectorException;
import com.vd.communication.exception.TargetNotCachedException;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.Principal;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.auth.Credentials;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.security.storage.ISecurePreferences;
import org.eclipse.equinox.security.storage.StorageException;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;
import org.jenerateit.util.StringTools;

/**
 * Client to connect to the Cloud-Connector (JAX-RS version).
 */
public class CloudConnectorRestClient implements CloudConnectorI {

	/**
	 * Kept in a field so that close removes the same listener instance the constructor added.
	 */
	private final IPropertyChangeListener propertyListener;
	private class CCCredentials implements Credentials {
		private String userName = null;
		private String password = null;
		private final String host; 

		/**
		 * If secure storage cannot be read, the error is logged and both values stay null, so the
		 * first getUserPrincipal call prompts for them.
		 */
		public CCCredentials(final String host) {
			this.host = host;
			try {
				this.userName = getHostNode().get("username", null);
				this.password = getHostNode().get("password", null);
			} catch (final StorageException e) {
				Activator.getDefault().getLog().log(new Status(Status.ERROR, "com.vd.cc-eclipse-client-rest", "Error while read secure preference", e));
				this.userName = null;
				this.password = null;
			}
		}
		
		@Override
		public Principal getUserPrincipal() {
			// A missing or blank user name triggers the dialog, and a name that is still blank
			// afterwards makes this return null rather than a principal.
			if (!StringTools.isText(this.userName)) {
				requestUserCredentials();
			}
			// The anonymous principal reads the field on each getName call, so a later dialog
			// changes the name it reports.
			return StringTools.isText(this.userName) ? new Principal() {
				@Override
				public String getName() {
					return CCCredentials.this.userName;
				}
			} : null;
		}

		@Override
		public String getPassword() {
			// The password is never prompted for here; it is whatever was last loaded or entered
			// and may be null.
			return this.password;
		}
		
		/**
		 * Opens the dialog through syncExec, which blocks the calling thread until the UI thread
		 * has run it; the atomic flag carries the cancel result out of the runnable. The dialog is
		 * pre-filled with the current values.
		 */
		private void requestUserCredentials() {
			final Display d = Display.getDefault();
			final AtomicBoolean cancel = new AtomicBoolean(false);
			d.syncExec(new Runnable() {
				@Override
				public void run() {
					final CredentialsDialog cd = new CredentialsDialog(d.getActiveShell(), CCCredentials.this.host, CCCredentials.this.userName, CCCredentials.this.password);
					if (cd.open() == Window.OK) {
						CCCredentials.this.userName = cd.getUserName();
						CCCredentials.this.password = cd.getPassword();
						// With save checked, the user name is stored without encryption and the
						// password with encryption; if either write fails, both keys are removed
						// so no half-stored pair remains.
						if (cd.isSave()) {
							try {
								getHostNode().put("username", CCCredentials.this.userName, false);
								getHostNode().put("password", CCCredentials.this.password, true);
							}
							catch (final StorageException e) {
								Activator.getDefault().getLog().log(new Status(Status.ERROR, "com.vd.cc-eclipse-client-rest", "Error while write to secure preferences", e));
								getHostNode().remove("username");
								getHostNode().remove("password");
							}
						}
						else {
							// Without save, stored values are removed; the entered values still
							// live in this object until the connector is dropped.
							getHostNode().remove("username");
							getHostNode().remove("password");
						}						
					}
					else {
						cancel.set(true);
					}
				}
			});
			// Cancelling throws an unchecked exception, which is not a SecurityException, so it
			// escapes the retry loops of the interface methods and ends them.
			if (cancel.get()) {
				throw new RuntimeException(Messages.CloudConnectorRestClient_7);
			}
			
		}
		
		/**
		 * Each host gets its own child node under the shared credentials node, keyed by the host
		 * string as typed in the preferences.
		 */
		private ISecurePreferences getHostNode() {
			return CloudConnectorRestClient.this.credentialsNode.node(this.host);
		}

	}
	

	/**
	 * Pairs a connector with the credentials object it was built with, so a retry prompt updates
	 * the very object the connector reads from.
	 */
	private class CloudConnectorContainer {
		private final CCCredentials credentials;

		private final CloudConnector connector;
	
		public CloudConnectorContainer(final CCCredentials credentials, final CloudConnector connector) {
			this.credentials = credentials;
			this.connector = connector;
		}

	}
	private final ISecurePreferences credentialsNode = Activator.getDefault().getCredentialsNode();

	/**
	 * Keyed by host string; only the entry for the currently configured host is used, but entries
	 * for earlier hosts stay until the listener or close clears the map.
	 */
	private final Map<String, CloudConnectorContainer> connectors = new LinkedHashMap<String, CloudConnectorContainer>();
	
	public CloudConnectorRestClient() throws CoreException, URISyntaxException, IOException {
		this.propertyListener = new IPropertyChangeListener() {
			
			@Override
			public void propertyChange(final PropertyChangeEvent event) {
				// A timeout change is pushed into the existing connectors without rebuilding them.
				// The new value is read from the store, since a reset to the default reports it as a String.
				if (event.getProperty().equals(Initializer.CONNECT_TIMEOUT)) {
					for (final CloudConnectorContainer ccc : CloudConnectorRestClient.this.connectors.values()) {
						ccc.connector.setConnectionTimeout(Activator.getDefault().getPreferenceStore().getInt(event.getProperty()));
					}
				}
				else if (event.getProperty().equals(Initializer.READ_TIMEOUT)) {
					for (final CloudConnectorContainer ccc : CloudConnectorRestClient.this.connectors.values()) {
						ccc.connector.setReadTimeout(Activator.getDefault().getPreferenceStore().getInt(event.getProperty()));
					}
				}
				else {
					// Any other property, such as host, port or protocol, resets every cached
					// connector and clears the map, so the next call builds a fresh one from the
					// new settings; a failed reset is logged and the loop continues with the rest.
					for (final CloudConnectorContainer ccc : CloudConnectorRestClient.this.connectors.values()) {
						try {
							ccc.connector.reset();
						}
						catch (final Exception e) {
							Activator.getDefault().getLog().log(new Status(Status.ERROR, "com.vd.cc-eclipse-client-rest", "Error while reset the Cloud-Connector instance", e));
						}
					}
					CloudConnectorRestClient.this.connectors.clear();
				}
			}
		};
		Activator.getDefault().getPreferenceStore().addPropertyChangeListener(this.propertyListener);
		// Registers the client with the activator; close removes it again.
		Activator.getDefault().allConnections.add(this);
	}
	
	/**
	 * Synchronized so two threads cannot build two connectors for the same host. The host is read
	 * on every call, so after changing from host a to host b the next call builds a new entry for
	 * b, while a stays cached unless the listener has cleared the map.
	 */
	private synchronized CloudConnectorContainer getCloudConnector() throws IOException {

		final String host = Activator.getDefault().getPreferenceStore().getString(Initializer.HOST);
		if (!this.connectors.containsKey(host)) {
			try {
				final CCCredentials credentials = new CCCredentials(host);
				final CloudConnector cc = new CloudConnector(new URI(
						Activator.getDefault().getPreferenceStore().getString(Initializer.PROTOCOL), // scheme
						null, // user info
						host, // host
						Activator.getDefault().getPreferenceStore().getInt(Initializer.PORT), // port
						"/ccdelegate/1.0/jaxrs/", // path
						null, // query
						null), // fragment 
						Activator.getDefault().getPreferenceStore().getInt(Initializer.CONNECT_TIMEOUT),
						Activator.getDefault().getPreferenceStore().getInt(Initializer.READ_TIMEOUT),
						credentials); 
				this.connectors.put(host, new CloudConnectorContainer(credentials, cc));
			} catch (final URISyntaxException e) {
			   // A malformed URI from the preference values reaches callers as an IOException
			   // whose message carries the cause's text.
			   throw new IOException(Messages.CloudConnectorRestClient_16 + e.getMessage());
			}
		}
		return this.connectors.get(host);
	}
	
	@Override
	public void close() throws IOException {
		// Exceptions from each close are ignored, so every connector gets closed before the map is
		// emptied and the client leaves the preference listeners and the open connections.
		for (final CloudConnectorContainer ccc : this.connectors.values()) {
			try {
				ccc.connector.close();
			}
			catch (final Exception e) {}
		}
		this.connectors.clear();
		Activator.getDefault().getPreferenceStore().removePropertyChangeListener(this.propertyListener);
		Activator.getDefault().allConnections.remove(this);

	}

	/**
	 * Resets only the current host's connector, building one first if none is cached.
	 */
	@Override
	public void reset() throws CloudConnectorException, SecurityException, IOException {
		getCloudConnector().connector.reset();
	}

	/**
	 * Retry pattern shared by every method below: a SecurityException prompts for credentials and
	 * the method calls itself, fetching the container again. This repeats until a call succeeds or
	 * the dialog is cancelled, adding one stack frame per attempt.
	 */
	@Override
	public ProjectList getProjects() throws CloudConnectorException, SecurityException, IOException {
		final CloudConnectorContainer ccc = getCloudConnector();
		try {
		   return ccc.connector.getProjects();
		}
		catch (final SecurityException e) {
			ccc.credentials.requestUserCredentials();
			return getProjects();
		}
	}

	/**
	 * Same prompt-and-retry pattern; the transaction is started again with the same project id.
	 */
	@Override
	public void startTransaction(final Long projectId) throws CloudConnectorException, SecurityException, IOException {
		final CloudConnectorContainer ccc = getCloudConnector();
		try {
		   ccc.connector.startTransaction(projectId);
		}
		catch (final SecurityException e) {
			ccc.credentials.requestUserCredentials();
			startTransaction(projectId);
		}
	}

	/**
	 * On retry the same model stream object is handed to the connector again.
	 */
	@Override
	public LoadResultList load(final Long projectId, final Long generatorId, final InputStream model) throws CloudConnectorException, SecurityException, IOException {
		final CloudConnectorContainer ccc = getCloudConnector();
		try {
		   return ccc.connector.load(projectId, generatorId, model);
		}
		catch (final SecurityException e) {
			ccc.credentials.requestUserCredentials();
			return load(projectId, generatorId, model);
		}
	}

	/**
	 * Only a SecurityException leads to a retry; TargetNotCachedException and the other declared
	 * exceptions pass straight to the caller.
	 */
	@Override
	public TransformationResult transform(final Long projectId, final Long generatorId, final URI target, final TransformationRequest request, final InputStream oldContent) throws CloudConnectorException, TargetNotCachedException, SecurityException, IOException {
		final CloudConnectorContainer ccc = getCloudConnector();
		try {
		   return ccc.connector.transform(projectId, generatorId, target, request, oldContent);
		}
		catch (final SecurityException e) {
			ccc.credentials.requestUserCredentials();
			return transform(projectId, generatorId, target, request, oldContent);
		}
	}

	/**
	 * The returned stream comes straight from the connector, and retries follow the same
	 * prompt-then-recurse loop.
	 */
	@Override
	public InputStream getTargetContent(final Long projectId, final Long generatorId, final URI target) throws CloudConnectorException, SecurityException, IOException {
		final CloudConnectorContainer ccc = getCloudConnector();
		try {
			return ccc.connector.getTargetContent(projectId, generatorId, target);
		}
		catch (final SecurityException e) {
			ccc.credentials.requestUserCredentials();
			return getTargetContent(projectId, generatorId, target);
		}
	}

	/**
	 * Project-level messages; this and the two methods after it differ only in which severity they
	 * fetch.
	 */
	@Override
	public com.vd.communication.data.Messages getErrors(final Long projectId) throws CloudConnectorException, SecurityException, IOException {
		final CloudConnectorContainer ccc = getCloudConnector();
		try {
			return ccc.connector.getErrors(projectId);
		}
		catch (final SecurityException e) {
			ccc.credentials.requestUserCredentials();
			return getErrors(projectId);
		}
	}

	@Override
	public com.vd.communication.data.Messages getWarnings(final Long projectId) throws CloudConnectorException, SecurityException, IOException {
		final CloudConnectorContainer ccc = getCloudConnector();
		try {
			return ccc.connector.getWarnings(projectId);
		}
		catch (final SecurityException e) {
			ccc.credentials.requestUserCredentials();
			return getWarnings(projectId);
		}
	}

	@Override
	public com.vd.communication.data.Messages getInfos(final Long projectId) throws CloudConnectorException, SecurityException, IOException {
		final CloudConnectorContainer ccc = getCloudConnector();
		try {
			return ccc.connector.getInfos(projectId);
		}
		catch (final SecurityException e) {
			ccc.credentials.requestUserCredentials();
			return getInfos(projectId);
		}
	}

	/**
	 * Messages narrowed to one generator of the project, with the same retry behaviour.
	 */
	@Override
	public com.vd.communication.data.Messages getErrors(final Long projectId, final Long generatorId) throws CloudConnectorException, SecurityException, IOException {
		final CloudConnectorContainer ccc = getCloudConnector();
		try {
			return ccc.connector.getErrors(projectId, generatorId);
		}
		catch (final SecurityException e) {
			ccc.credentials.requestUserCredentials();
			return getErrors(projectId, generatorId);
		}
	}

	@Override
	public com.vd.communication.data.Messages getWarnings(final Long projectId, final Long generatorId) throws CloudConnectorException, SecurityException, IOException {
		final CloudConnectorContainer ccc = getCloudConnector();
		try {
			return ccc.connector.getWarnings(projectId, generatorId);
		}
		catch (final SecurityException e) {
			ccc.credentials.requestUserCredentials();
			return getWarnings(projectId, generatorId);
		}
	}

	@Override
	public com.vd.communication.data.Messages getInfos(final Long projectId, final Long generatorId) throws CloudConnectorException, SecurityException, IOException {
		final CloudConnectorContainer ccc = getCloudConnector();
		try {
			return ccc.connector.getInfos(projectId, generatorId);
		}
		catch (final SecurityException e) {
			ccc.credentials.requestUserCredentials();
			return getInfos(projectId, generatorId);
		}
	}

	/**
	 * Messages narrowed further to a single target URI of that generator.
	 */
	@Override
	public com.vd.communication.data.Messages getErrors(final Long projectId, final Long generatorId, final URI target) throws CloudConnectorException, SecurityException, IOException {
		final CloudConnectorContainer ccc = getCloudConnector();
		try {
			return ccc.connector.getErrors(projectId, generatorId, target);
		}
		catch (final SecurityException e) {
			ccc.credentials.requestUserCredentials();
			return getErrors(projectId, generatorId, target);
		}
	}

	@Override
	public com.vd.communication.data.Messages getWarnings(final Long projectId, final Long generatorId, final URI target) throws CloudConnectorException, SecurityException, IOException {
		final CloudConnectorContainer ccc = getCloudConnector();
		try {
			return ccc.connector.getWarnings(projectId, generatorId, target);
		}
		catch (final SecurityException e) {
			ccc.credentials.requestUserCredentials();
			return getWarnings(projectId, generatorId, target);
		}
	}

	/**
	 * Last of the message queries; like the others it retries on SecurityException until success
	 * or a cancelled dialog.
	 */
	@Override
	public com.vd.communication.data.Messages getInfos(final Long projectId, final Long generatorId, final URI target) throws CloudConnectorException, SecurityException, IOException {
		final CloudConnectorContainer ccc = getCloudConnector();
		try {
			return ccc.connector.getInfos(projectId, generatorId, target);
		}
		catch (final SecurityException e) {
			ccc.credentials.requestUserCredentials();
			return getInfos(projectId, generatorId, target);
		}
	}

}
