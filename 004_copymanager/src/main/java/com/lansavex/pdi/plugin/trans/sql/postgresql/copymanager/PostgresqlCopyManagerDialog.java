/*
 * Shows a modal settings window for the PostgreSQL COPY step and blocks until the user confirms or
 * cancels. open builds a two-column grid of label and widget pairs filled from the meta, then runs
 * the SWT event loop until the shell is disposed. ok copies every widget value back into the meta
 * and disposes the shell; cancel clears the step name and disposes it. open then returns whatever
 * step name is left.
 */
package com.lansavex.pdi.plugin.trans.sql.postgresql.copymanager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.StepDialogInterface;
import org.pentaho.di.trans.step.StepMetaInterface;

/**
 * Settings dialog of the copy step. OK writes every setting into the Meta and returns the step
 * name; Cancel returns null and leaves the Meta as it was.
 */
public class PostgresqlCopyManagerDialog implements StepDialogInterface {

	private Shell parent;
	private PostgresqlCopyManagerMeta meta;
	private TransMeta transMeta;
	private String stepname;

	/**
	 * Package-private, so the test can fill these widgets and press the buttons while open is
	 * running.
	 */
	Shell shell;
	Text wStepname;
	Combo wConnection;
	Combo wCopyType;
	Text wSchemaNameField;
	Text wTableNameField;
	Text wFileNameField;
	Text wEncoding;
	Button wTruncate;
	Button wOK;
	Button wCancel;

	public PostgresqlCopyManagerDialog(Shell parent, StepMetaInterface meta, TransMeta transMeta, String stepname) {
		this.parent = parent;
		// A meta of any other class fails here with a ClassCastException.
		this.meta = (PostgresqlCopyManagerMeta) meta;
		this.transMeta = transMeta;
		this.stepname = stepname;
	}

	@Override
	public String open() {
		Display display = parent.getDisplay();
		shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.RESIZE | SWT.APPLICATION_MODAL);
		shell.setText("PostgreSQL COPY");
		shell.setLayout(new GridLayout(2, false));

		wStepname = addText("Step name", stepname);
		// The combo starts with the meta's connection name and lists every connection of the
		// transformation in order. It is editable, so a typed name that is not in the list is kept
		// as text.
		wConnection = addCombo("Connection", meta.getDatabase() == null ? null : meta.getDatabase().getName());
		for (DatabaseMeta database : transMeta.getDatabases()) {
			wConnection.add(database.getName());
		}
		wCopyType = addCombo("Copy type", meta.getCopyType());
		// Only these two values are offered, but the text is free, so the stored copy type keeps
		// whatever the user typed, including its case.
		wCopyType.add("COPY FROM");
		wCopyType.add("COPY TO");
		wSchemaNameField = addText("Schema name field", meta.getSchemaNameField());
		wTableNameField = addText("Table name field", meta.getTableNameField());
		wFileNameField = addText("File name field", meta.getFileNameField());
		wEncoding = addText("Encoding", meta.getEncoding());
		new Label(shell, SWT.NONE).setText("Truncate before COPY FROM");
		wTruncate = new Button(shell, SWT.CHECK);
		wTruncate.setSelection(meta.isTruncateBeforeCopyFrom());

		wOK = new Button(shell, SWT.PUSH);
		wOK.setText("OK");
		wOK.addListener(SWT.Selection, e -> ok());
		wCancel = new Button(shell, SWT.PUSH);
		wCancel.setText("Cancel");
		wCancel.addListener(SWT.Selection, e -> cancel());

		shell.pack();
		shell.open();
		// The loop ends only once the shell is disposed, so the name returned reflects the button
		// that was pressed.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		return stepname;
	}

	private Text addText(String label, String value) {
		new Label(shell, SWT.NONE).setText(label);
		Text text = new Text(shell, SWT.SINGLE | SWT.BORDER);
		text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// A null setting is shown as an empty text, because SWT rejects a null argument to
		// setText.
		text.setText(value == null ? "" : value);
		return text;
	}

	private Combo addCombo(String label, String value) {
		new Label(shell, SWT.NONE).setText(label);
		Combo combo = new Combo(shell, SWT.BORDER);
		combo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		combo.setText(value == null ? "" : value);
		return combo;
	}

	private void ok() {
		stepname = wStepname.getText();
		// The connection name in the combo is resolved against the transformation's connection
		// list, and the meta stores the DatabaseMeta found rather than the name.
		meta.setDatabase(DatabaseMeta.findDatabase(transMeta.getDatabases(), wConnection.getText()));
		meta.setCopyType(wCopyType.getText());
		meta.setSchemaNameField(wSchemaNameField.getText());
		meta.setTableNameField(wTableNameField.getText());
		meta.setFileNameField(wFileNameField.getText());
		meta.setEncoding(wEncoding.getText());
		meta.setTruncateBeforeCopyFrom(wTruncate.getSelection());
		// Disposal must come after all reads, because getText on a disposed widget throws.
		shell.dispose();
	}

	private void cancel() {
		// A null name tells the caller the dialog was cancelled; the meta is not touched.
		stepname = null;
		shell.dispose();
	}
}
