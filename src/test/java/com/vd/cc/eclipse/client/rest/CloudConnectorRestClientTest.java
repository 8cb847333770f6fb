package com.vd.cc.eclipse.client.rest;

import static org.junit.jupiter.api.Assertions.*;

import com.gs.vd.eclipse.core.dialog.CredentialsDialog;
import com.vd.cc.eclipse.client.rest.preferences.Initializer;
import com.vd.cc.standin.Server;
import com.vd.communication.data.LoadResultList;
import com.vd.communication.data.TransformationRequest;
import com.vd.communication.exception.CloudConnectorException;
import com.vd.communication.exception.TargetNotCachedException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.equinox.security.storage.ISecurePreferences;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.osgi.framework.BundleContext;

public class CloudConnectorRestClientTest {

	/**
	 * The one target in the model that loaded() gives generator 1; generator 2 never caches it.
	 */
	private static final URI TARGET = URI.create("src/A.java");
	/** Logins for the next credentials dialogs, "user:password" or "user:password:save", or null to cancel. */
	private static final List<String> LOGINS = new ArrayList<String>();
	/**
	 * Runs on the UI thread through asyncExec, so it runs only when an event loop turns, such as
	 * the open dialog's. Each run answers at most one dialog. A null entry closes the shell as a
	 * cancel. Any other entry fills the user name and password fields, which are the first two
	 * text fields in creation order, sets the save check box (the first button) when the entry
	 * ends in ":save", and presses the default button.
	 */
	private static final Runnable ANSWER = new Runnable() {
		@Override
		public void run() {
			for (final Shell shell : Display.getCurrent().getShells()) {
				// A JFace window stores itself as its shell's data, which tells the credentials
				// dialog apart from other shells.
				if (shell.getData() instanceof CredentialsDialog && !LOGINS.isEmpty()) {
					final String login = LOGINS.remove(0);
					if (login == null) {
						shell.close();
						break;
					}
					final List<Text> texts = find(shell, Text.class);
					// The entry "user:secret:save" splits into "user", "secret" and "save", so
					// index 1 is always the password.
					texts.get(0).setText(login.split(":")[0]);
					texts.get(1).setText(login.split(":")[1]);
					find(shell, Button.class).get(0).setSelection(login.endsWith(":save"));
					shell.getDefaultButton().notifyListeners(SWT.Selection, new Event());
					break;
				}
			}
			// Posts itself again while answers remain, because the next dialog may not be open
			// yet, for example the second dialog the client opens after a refused login.
			if (!LOGINS.isEmpty()) {
				Display.getCurrent().asyncExec(this);
			}
		}
	};

	private static Server server;
	private final IPreferenceStore store = Activator.getDefault().getPreferenceStore();
	private final ISecurePreferences credentials = Activator.getDefault().getCredentialsNode();

	/**
	 * Walks the widget tree depth first, each control before its children and the children in
	 * order, so indices follow creation order. PreferencesTest reuses this method.
	 */
	public static <T> List<T> find(final Control control, final Class<T> type) {
		final List<T> found = new ArrayList<T>();
		if (type.isInstance(control)) {
			found.add(type.cast(control));
		}
		if (control instanceof Composite) {
			for (final Control child : ((Composite) control).getChildren()) {
				found.addAll(find(child, type));
			}
		}
		return found;
	}

	/**
	 * Must run on the UI thread, where Display.getCurrent() is not null, and before the call that
	 * opens the dialog, since that call blocks until the dialog closes.
	 */
	private static void answer(final String... logins) {
		LOGINS.addAll(Arrays.asList(logins));
		Display.getCurrent().asyncExec(ANSWER);
	}

	private static InputStream model(final String text) {
		return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
	}

	@BeforeEach
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port, which getPort reads back. The server knows the
		// user "user" with password "secret", and the projects alpha and beta, which get ids 1 and
		// 2.
		server = new Server(0, "user", "secret", "alpha", "beta");
		this.store.setValue(Initializer.PROTOCOL, "http");
		this.store.setValue(Initializer.HOST, "localhost");
		this.store.setValue(Initializer.PORT, server.getPort());
		// Credentials are stored under both host names because one test switches the host to
		// 127.0.0.1. Only the password is stored encrypted.
		for (final String host : new String[] {"localhost", "127.0.0.1"}) {
			this.credentials.node(host).put("username", "user", false);
			this.credentials.node(host).put("password", "secret", true);
		}
	}

	@AfterEach
	public void stopServer() throws Exception {
		// The copy-on-write set iterates over a snapshot, so a client leaving the set as it closes
		// does not disturb the loop.
		for (final CloudConnectorRestClient client : Activator.getDefault().allConnections) {
			client.close();
		}
		// Any answer left here would otherwise fill in a dialog of the next test.
		LOGINS.clear();
		server.stop();
	}

	/** A new client with a transaction in project 1 and the target loaded by generator 1. */
	private static CloudConnectorRestClient loaded() throws Exception {
		final CloudConnectorRestClient client = new CloudConnectorRestClient();
		client.startTransaction(1L);
		client.load(1L, 1L, model(TARGET + "=class A"));
		return client;
	}

	private static String content(final CloudConnectorRestClient client) throws Exception {
		return new String(client.getTargetContent(1L, 1L, TARGET).readAllBytes(), StandardCharsets.UTF_8);
	}

	@Test
	public void projectsAskForCredentialsAndStoreThemWhenSaved() throws Exception {
		final ISecurePreferences node = this.credentials.node("localhost");
		// With nothing stored, the first call must ask for a login. The first answer gets a 401,
		// so the client asks again, and the second answer succeeds.
		node.clear();
		answer("user:wrong:save", "user:secret:save");
		assertEquals(List.of("alpha", "beta"), new ArrayList<String>(new CloudConnectorRestClient().getProjects().values()));
		// An empty queue shows that two dialogs were opened, one for each attempt.
		assertTrue(LOGINS.isEmpty());
		assertEquals("user", node.get("username", null));
		assertEquals("secret", node.get("password", null));
		assertTrue(node.isEncrypted("password"));
		// Once credentials are saved, no dialog opens, so the queued cancel is never used and has
		// to be removed by hand.
		answer((String) null);
		assertEquals(2, new CloudConnectorRestClient().getProjects().size());
		assertEquals(1, LOGINS.size());
		LOGINS.clear();

		// A refused stored password makes the client ask. A successful login without save then
		// leaves no user name or password stored, not even the refused ones.
		node.put("password", "wrong", true);
		answer("user:secret");
		assertEquals(2, new CloudConnectorRestClient().getProjects().size());
		assertNull(node.get("username", null));
		assertNull(node.get("password", null));

		// With nothing stored and the dialog cancelled, the call fails with a RuntimeException
		// that carries CloudConnectorRestClient_7.
		answer((String) null);
		try {
			new CloudConnectorRestClient().getProjects();
			fail();
		}
		catch (final RuntimeException e) {
			assertEquals(Messages.CloudConnectorRestClient_7, e.getMessage());
		}
	}

	@Test
	public void loadTransformAndFetchTargets() throws Exception {
		final CloudConnectorRestClient client = new CloudConnectorRestClient();
		client.startTransaction(2L);
		// Each "path=content" line becomes one target, and the targets come back in line order.
		final LoadResultList targets = client.load(2L, 3L, model("a/A.java=class A\nb/B.java=class B"));
		assertEquals(List.of(URI.create("a/A.java"), URI.create("b/B.java")), targets);
		assertEquals("class B", new String(client.transform(2L, 3L, targets.get(1), new TransformationRequest(), model("old")).getContent(), StandardCharsets.UTF_8));
		assertEquals("class A", new String(client.getTargetContent(2L, 3L, targets.get(0)).readAllBytes(), StandardCharsets.UTF_8));
	}

	@Test
	public void messagesNarrowToGeneratorAndTarget() throws Exception {
		final CloudConnectorRestClient client = loaded();
		client.load(1L, 2L, model("x=1\nno target"));
		try {
			client.transform(1L, 2L, TARGET, new TransformationRequest(), null);
			fail();
		}
		catch (final TargetNotCachedException e) {
			assertTrue(e.getMessage().contains(TARGET.toString()));
		}
		// Each load adds one info, so the project holds two. The missing-target error is tied to
		// generator 2 and TARGET, so a filter on target x finds none.
		assertEquals(List.of("Loaded 1 targets", "Loaded 1 targets"), client.getInfos(1L));
		assertEquals(List.of("Line 2 holds no '='"), client.getWarnings(1L, 2L));
		assertEquals(List.of(), client.getWarnings(1L, 1L));
		assertEquals(1, client.getErrors(1L).size());
		assertEquals(1, client.getErrors(1L, 2L, TARGET).size());
		assertEquals(0, client.getErrors(1L, 2L, URI.create("x")).size());
	}

	@Test
	public void timeoutChangesReachTheConnectorAndAddressChangesResetIt() throws Exception {
		final CloudConnectorRestClient client = loaded();
		// At 60000 ms the blocked call below would outlast the 5 second check, so the check
		// passing shows that the later 300 ms reached the connector.
		this.store.setValue(Initializer.READ_TIMEOUT, 60000);
		// A reset to the default reports the new value as a String.
		this.store.setDefault(Initializer.READ_TIMEOUT, 300);
		this.store.setToDefault(Initializer.READ_TIMEOUT);
		// The default goes back to 30000 for later tests. The elapsed-time check below expects
		// this change not to reach the connector, which keeps waiting only 300 ms.
		this.store.setDefault(Initializer.READ_TIMEOUT, 30000);
		final long start = System.currentTimeMillis();
		// Server.handle is synchronized on the server, so holding this lock stalls the request
		// until the read timeout ends it with SocketTimeoutException.
		synchronized (server) {
			try {
				client.getProjects();
				fail();
			}
			catch (final SocketTimeoutException e) {
			}
		}
		assertTrue(System.currentTimeMillis() - start < 5000);
		// A timeout change keeps the server state, so the target cached before is still there.
		assertEquals("class A", content(client));

		// Changing the port points the same client at this second server, which lists only gamma.
		final Server other = new Server(0, "user", "secret", "gamma");
		this.store.setValue(Initializer.PORT, other.getPort());
		assertEquals(List.of("gamma"), new ArrayList<String>(client.getProjects().values()));
		this.store.setValue(Initializer.PORT, server.getPort());
		other.stop();
		// After the two address changes the first server no longer holds the cached target, so the
		// fetch fails with a 404.
		try {
			content(client);
			fail();
		}
		catch (final TargetNotCachedException e) {
		}
	}

	@Test
	public void resetDropsServerStateAndCloseOrStopDropsConnectors() throws Exception {
		// A reset clears every transaction and cached target on the server, so a new client's load
		// without startTransaction is refused.
		loaded().reset();
		try {
			new CloudConnectorRestClient().load(1L, 1L, model("x=1"));
			fail();
		}
		catch (final CloudConnectorException e) {
		}
		loaded().close();
		final CloudConnectorRestClient open = loaded();
		final Activator plugin = Activator.getDefault();
		final BundleContext context = plugin.getBundle().getBundleContext();
		// Stopping the plug-in closes every tracked client, including open. Starting it again
		// makes getDefault usable for the rest of this test and for later tests.
		plugin.stop(context);
		plugin.start(context);
		// An open connector would reset the server on this change.
		this.store.setValue(Initializer.HOST, "127.0.0.1");
		assertEquals("class A", content(open));
		open.close();
	}

}
