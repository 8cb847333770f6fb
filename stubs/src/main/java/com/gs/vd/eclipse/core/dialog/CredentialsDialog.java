/*
 * Stand-in for the outside core plug-in's credentials dialog, which cannot be had here: shows the
 * host, asks for user name and password and whether to save them.
 */
package com.gs.vd.eclipse.core.dialog;

import java.util.Objects;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class CredentialsDialog extends Dialog {

	private final String host;
	private String userName;
	private String password;
	private boolean save = false;
	private Text userNameText = null;
	private Text passwordText = null;
	private Button saveButton = null;

	public CredentialsDialog(final Shell parent, final String host, final String userName, final String password) {
		super(parent);
		this.host = host;
		this.userName = userName;
		this.password = password;
	}

	@Override
	protected void configureShell(final Shell shell) {
		super.configureShell(shell);
		shell.setText("Log in to " + this.host);
	}

	@Override
	protected Control createDialogArea(final Composite parent) {
		final Composite area = (Composite) super.createDialogArea(parent);
		area.setLayout(new GridLayout(2, false));
		new Label(area, SWT.NONE).setText("Host:");
		new Label(area, SWT.NONE).setText(this.host);
		this.userNameText = createText(area, "User name:", SWT.BORDER, this.userName);
		this.passwordText = createText(area, "Password:", SWT.BORDER | SWT.PASSWORD, this.password);
		this.saveButton = new Button(area, SWT.CHECK);
		this.saveButton.setText("Save user name and password");
		return area;
	}

	private static Text createText(final Composite parent, final String label, final int style, final String value) {
		new Label(parent, SWT.NONE).setText(label);
		final Text text = new Text(parent, style);
		text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		text.setText(Objects.toString(value, ""));
		return text;
	}

	@Override
	protected void okPressed() {
		this.userName = this.userNameText.getText();
		this.password = this.passwordText.getText();
		this.save = this.saveButton.getSelection();
		super.okPressed();
	}

	public String getUserName() {
		return this.userName;
	}

	public String getPassword() {
		return this.password;
	}

	public boolean isSave() {
		return this.save;
	}

}
