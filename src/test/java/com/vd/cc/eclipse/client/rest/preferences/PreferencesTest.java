/*
 * Checks the plug-in's preference defaults and drives its preference page inside a real,
 * non-blocking preference dialog. The test types into the host, port and timeout fields, reads the
 * page's validity and error text, applies the values with performOk, and clicks the button that
 * clears stored credentials. Widgets are found by type and index with
 * CloudConnectorRestClientTest.find, so the indices follow the order in which the page creates its
 * fields.
 */
package com.vd.cc.eclipse.client.rest.preferences;

import static com.vd.cc.eclipse.client.rest.CloudConnectorRestClientTest.find;
import static org.junit.jupiter.api.Assertions.*;

import com.vd.cc.eclipse.client.rest.Activator;

import java.util.List;

import org.eclipse.equinox.security.storage.ISecurePreferences;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.junit.jupiter.api.Test;

public class PreferencesTest {

	private final IPreferenceStore store = Activator.getDefault().getPreferenceStore();

	/**
	 * setText sends no KeyUp event, and the test expects the page to run its checks on that event,
	 * so the event is sent by hand.
	 */
	private static void type(final Text text, final String value) {
		text.setText(value);
		text.notifyListeners(SWT.KeyUp, new Event());
	}

	@Test
	public void defaults() {
		// The version default comes from the bundle itself, not from a fixed text.
		assertEquals(Activator.getDefault().getBundle().getVersion().toString(), this.store.getDefaultString(Initializer.PLUGIN_VERSION));
		assertEquals("https", this.store.getDefaultString(Initializer.PROTOCOL));
		assertEquals("cloud-connector.example", this.store.getDefaultString(Initializer.HOST));
		assertEquals(443, this.store.getDefaultInt(Initializer.PORT));
		assertEquals(10000, this.store.getDefaultInt(Initializer.CONNECT_TIMEOUT));
		assertEquals(30000, this.store.getDefaultInt(Initializer.READ_TIMEOUT));
	}

	@Test
	public void pageChecksHostAndPortStoresValuesAndClearsCredentials() throws Exception {
		final String id = "com.vd.cc-eclipse-client-rest.preferences";
		final PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(null, id, new String[] {id}, null);
		// Without this, open would block in the dialog's event loop until the dialog closed, and
		// the checks below would never run.
		dialog.setBlockOnOpen(false);
		dialog.open();
		try {
			final CloudConnectorPropertyPage page = (CloudConnectorPropertyPage) dialog.getSelectedPage();
			final List<Text> texts = find(page.getControl(), Text.class);
			// The first text field is disabled. The second holds the host and the third the port.
			assertFalse(texts.get(0).isEnabled());
			final Text host = texts.get(1);
			final Text port = texts.get(2);
			// Both an empty host and a host with a space and '!' are rejected with
			// DebugServerPage_15.
			for (final String bad : new String[] {"", "bad host!"}) {
				type(host, bad);
				assertFalse(page.isValid());
				assertEquals(Messages.DebugServerPage_15, page.getErrorMessage());
			}
			// Moving the port from 0 to 8080 leaves the page invalid while the host is still bad,
			// so a valid port does not hide a bad host.
			type(port, "0");
			type(port, "8080");
			assertFalse(page.isValid());
			// A dotted IPv4 address passes as a host.
			type(host, "10.1.2.3");
			assertTrue(page.isValid());
			assertNull(page.getErrorMessage());
			// Port 0 is rejected even when the host name is valid.
			type(port, "0");
			type(host, "cc.example.org");
			assertFalse(page.isValid());
			type(port, "8080");
			// The fifth text field holds the read timeout, as the value stored after performOk
			// shows.
			type(texts.get(4), "5000");
			assertTrue(page.isValid());
			assertTrue(page.performOk());
			assertEquals("cc.example.org", this.store.getString(Initializer.HOST));
			assertEquals(8080, this.store.getInt(Initializer.PORT));
			assertEquals(5000, this.store.getInt(Initializer.READ_TIMEOUT));

			// Nodes for two hosts show that the clear button removes the credentials of every
			// host, not only those of the host typed.
			final ISecurePreferences credentials = Activator.getDefault().getCredentialsNode();
			credentials.node("a.example").put("username", "user", false);
			credentials.node("b.example").put("username", "user", false);
			final Button clear = find(page.getControl(), Button.class).get(0);
			assertEquals(Messages.DebugServerPage_11, clear.getText());
			// The clear button is disabled while the host is empty and enabled for any other text.
			type(host, "");
			assertFalse(clear.isEnabled());
			type(host, "a");
			assertTrue(clear.isEnabled());
			clear.notifyListeners(SWT.Selection, new Event());
			assertArrayEquals(new String[0], credentials.childrenNames());
		}
		finally {
			// Closing in finally keeps a failed assertion from leaving the dialog open for later
			// tests.
			dialog.close();
		}
	}

}
