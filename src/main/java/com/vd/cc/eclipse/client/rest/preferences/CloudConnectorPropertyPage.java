/*
 * Builds the preference page for the connection settings, using the keys defined in Initializer
 * and the plug-in's own preference store, with the editors laid out in a grid. createFieldEditors
 * binds each editor to a store key, so FieldEditorPreferencePage loads and saves the values, and
 * the version field is shown read-only. A push button deletes all stored credential child nodes
 * and is enabled only while the host field holds text. propertyChange checks the host on every
 * value change and marks the page invalid unless the host is a dotted IPv4 address or a hostname,
 * and checkState keeps that rule when the page is checked again.
 */
package com.vd.cc.eclipse.client.rest.preferences;

import com.vd.cc.eclipse.client.rest.Activator;

import java.util.regex.Pattern;

import org.eclipse.equinox.security.storage.ISecurePreferences;
import org.eclipse.jface.preference.ComboFieldEditor;
import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.IntegerFieldEditor;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.PlatformUI;
import org.jenerateit.util.StringTools;

/**
 * Eclipse preference page for the cloud connector properties, can be found under Preferences.
 * 
 */
public class CloudConnectorPropertyPage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {

	private IWorkbench workbench = null;
	private StringFieldEditor pluginVersion = null;
	private ComboFieldEditor  protocol = null;
	private StringFieldEditor host = null;
	private IntegerFieldEditor port = null;
	private IntegerFieldEditor connectTimeout = null;
	private IntegerFieldEditor readTimeout = null;
	
	public CloudConnectorPropertyPage() {
		super(FieldEditorPreferencePage.GRID);
		
		// The page uses the same store that Initializer fills with defaults, so the editors show
		// those defaults until the user changes them.
		IPreferenceStore store = Activator.getDefault().getPreferenceStore();
		
		this.setPreferenceStore(store);
		this.setDescription(Messages.DebugServerPage_0);
	}
	
	@Override
	public void createControl(Composite parent) {
		super.createControl(parent);
		// The help context is attached after super.createControl because getControl returns null
		// until the control has been created.
		PlatformUI.getWorkbench().getHelpSystem().setHelp(this.getControl(), "com.vd.cc-eclipse-client-rest.preferences_server_connection");
	}


	@Override
	public void createFieldEditors() {
		Composite parent = this.getFieldEditorParent();
		
		this.pluginVersion = new StringFieldEditor(Initializer.PLUGIN_VERSION, Messages.DebugServerPage_1, parent);
		this.addField(this.pluginVersion);
		// Disabled so the version default can be seen but not edited, while it stays a registered
		// field like the others.
		this.pluginVersion.setEnabled(false, parent);
		
		// Each row pairs a display label with the value written to the store, and both are the
		// same here.
		this.protocol = new ComboFieldEditor(Initializer.PROTOCOL, Messages.DebugServerPage_2, new String[][] {{"http", "http"},{"https", "https"}}, parent);
		this.addField(this.protocol);
		this.protocol.setEnabled(true, parent);
		// Validating on every keystroke makes the editor fire value changes while the user types,
		// and these changes drive the host check in propertyChange.
		this.host = new StringFieldEditor(Initializer.HOST, Messages.DebugServerPage_7, StringFieldEditor.UNLIMITED, StringFieldEditor.VALIDATE_ON_KEY_STROKE, parent);
		this.addField(this.host);
		this.host.setEnabled(true, parent);
		this.host.setEmptyStringAllowed(false);
		this.port = new IntegerFieldEditor(Initializer.PORT, Messages.DebugServerPage_8, parent);
		this.addField(this.port);
		this.port.setEmptyStringAllowed(false);
		// Rejects ports that cannot exist, such as 0, -1 or 65536.
		this.port.setValidRange(1, 65535);
		this.port.setEnabled(true, parent);
		
		this.connectTimeout = new IntegerFieldEditor(Initializer.CONNECT_TIMEOUT, Messages.DebugServerPage_9, parent);
		this.addField(this.connectTimeout);
		this.connectTimeout.setEnabled(true, parent);
		
		this.readTimeout = new IntegerFieldEditor(Initializer.READ_TIMEOUT, Messages.DebugServerPage_10, parent);
		this.addField(this.readTimeout);
		
		Button clearUserData = new Button(parent, SWT.PUSH | SWT.BORDER);
		clearUserData.setText(Messages.DebugServerPage_11);
		clearUserData.addSelectionListener(new SelectionAdapter() {
			

			@Override
			public void widgetSelected(SelectionEvent e) {
				// Removes every child node below the credentials node, so all stored user data
				// goes at once while the credentials node itself stays.
				ISecurePreferences prefs = Activator.getDefault().getCredentialsNode();
				for (String child : prefs.childrenNames()) {
					prefs.node(child).removeNode();
				}
			}
		});
		
		// Keeps the button's enabled state in step with the typed host, and the call just below
		// sets the starting state from the loaded value.
		this.host.getTextControl(parent).addModifyListener(new ModifyListener() {
			
			@Override
			public void modifyText(ModifyEvent e) {
				clearUserData.setEnabled(StringTools.isText(host.getStringValue()));
			}
		});
		clearUserData.setEnabled(StringTools.isText(this.host.getStringValue()));
		
		
		this.readTimeout.setEnabled(true, parent);
	}

	@Override
	public void init(IWorkbench workbench) {
		this.workbench = workbench;
	}
	private static final Pattern IP = Pattern.compile("^(([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])\\.){3}([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])$");
	private static final Pattern HN = Pattern.compile("^(([a-zA-Z]|[a-zA-Z][a-zA-Z0-9\\-]*[a-zA-Z0-9])\\.)*([A-Za-z]|[A-Za-z][A-Za-z0-9\\-]*[A-Za-z0-9])$");

	private boolean isHostValid() {
		return IP.matcher(this.host.getStringValue()).matches() || HN.matcher(this.host.getStringValue()).matches();
	}

	@Override
	public void propertyChange(PropertyChangeEvent event) {
		if (event.getProperty().equals(FieldEditor.VALUE) && event.getSource() == this.host) {
			// The host is rejected only when it fits neither pattern, so an empty value fails both
			// and shows the error.
			if (!isHostValid()) {
				setValid(false);
				setErrorMessage(Messages.DebugServerPage_15);
			} else {
				checkState();
				setErrorMessage(null);
			}
		}
		// The event is passed on after the check so that the superclass's own handling still runs.
		super.propertyChange(event);
	}

	@Override
	protected void checkState() {
		// The superclass checks only the field editors, so the host is checked again here.
		super.checkState();
		if (isValid() && !isHostValid()) {
			setValid(false);
			setErrorMessage(Messages.DebugServerPage_15);
		}
	}

}
