/*
 * Runs the PostgreSQL COPY step against a live database and checks loading, unloading, failure
 * handling, settings storage, the check result and the dialog. setUp reads connection settings
 * from the environment and recreates a scratch schema with two tables. It then configures the step
 * in COPY FROM mode to take schema, table and file from three string fields. tearDown drops the
 * schema and closes the JDBC connection. Each test feeds rows through run and inspects the tables
 * with query.
 */
package com.lansavex.pdi.plugin.trans.sql.postgresql.copymanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.pentaho.di.core.CheckResultInterface;
import org.pentaho.di.core.Counter;
import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.core.row.RowMeta;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.core.row.ValueMeta;
import org.pentaho.di.core.row.ValueMetaInterface;
import org.pentaho.di.repository.Repository;
import org.pentaho.di.trans.RunStep;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.BaseStep;

public class PostgresqlCopyManagerTest {

	private static String setting(String name, String defaultValue) {
		// An unset environment variable falls back to the default, so the test connects to a local
		// server unless PGHOST and the related variables are set.
		return System.getenv(name) == null ? defaultValue : System.getenv(name);
	}

	private TransMeta transMeta = new TransMeta();
	private PostgresqlCopyManagerMeta meta = new PostgresqlCopyManagerMeta();
	private RowMetaInterface rowMeta = new RowMeta();
	private Connection connection;
	private File folder;

	@Before
	public void setUp() throws Exception {
		DatabaseMeta database = new DatabaseMeta("pg", "POSTGRESQL", setting("PGHOST", "localhost"), setting("PGDATABASE", "test"),
				setting("PGPORT", "5432"), setting("PGUSER", "postgres"), setting("PGPASSWORD", ""));
		// A second connection named other is placed first in the list. The real one therefore sits
		// at index 1, and the dialog test can switch to index 0 by name.
		transMeta.getDatabases().add(new DatabaseMeta("other", "POSTGRESQL", null, null, null, null, null));
		transMeta.getDatabases().add(database);
		connection = DriverManager.getConnection("jdbc:postgresql://" + database.getHostname() + ":" + database.getDatabasePortNumberString() + "/"
				+ database.getDatabaseName(), database.getUsername(), database.getPassword());
		Statement statement = connection.createStatement();
		// Dropping with CASCADE before creating lets setUp start from empty tables even if an
		// earlier run left the schema behind.
		statement.execute("DROP SCHEMA IF EXISTS copy_test CASCADE");
		statement.execute("CREATE SCHEMA copy_test");
		statement.execute("CREATE TABLE copy_test.city (id integer, name text)");
		statement.execute("CREATE TABLE copy_test.country (code text)");
		folder = Files.createTempDirectory("copy").toFile();

		meta.setDefault();
		meta.setDatabase(database);
		meta.setCopyType("COPY FROM");
		meta.setSchemaNameField("schema");
		meta.setTableNameField("table");
		meta.setFileNameField("file");
		for (String field : new String[] { "schema", "table", "file" }) {
			rowMeta.addValueMeta(new ValueMeta(field, ValueMetaInterface.TYPE_STRING));
		}
	}

	@After
	public void tearDown() throws Exception {
		connection.createStatement().execute("DROP SCHEMA copy_test CASCADE");
		connection.close();
	}

	private String file(String name, String content, Charset charset) throws Exception {
		File file = new File(folder, name);
		Files.write(file.toPath(), content.getBytes(charset));
		return file.getPath();
	}

	private String query(String sql) throws Exception {
		// Sorting the row texts makes the result independent of row order. For example, rows (2,B)
		// and (1,A) give the string (1,A) (2,B).
		ResultSet resultSet = connection.createStatement().executeQuery("SELECT string_agg(t::text, ' ' ORDER BY t::text) FROM " + sql + " t");
		resultSet.next();
		return resultSet.getString(1);
	}

	private BaseStep run(Object[]... rows) {
		return RunStep.runStep(meta, transMeta, "copy", rowMeta, Arrays.asList(rows));
	}

	@Test
	public void copyFromLoadsEveryRowsTableAndTruncateReplaces() throws Exception {
		// No encoding is set: the file is read in the default charset.
		String krakow = new String("Kraków".getBytes(Charset.defaultCharset()), Charset.defaultCharset());
		// The name was first round-tripped through the default charset, so the expected text holds
		// only what that charset can represent and matches what the file stores.
		Object[] city = { "copy_test", "city", file("city.tsv", "1\tLyon\n2\t" + krakow + "\n", Charset.defaultCharset()) };
		Object[] country = { "copy_test", "country", file("country.tsv", "FR\n", Charset.defaultCharset()) };
		// One run with two rows loads two different tables from two files.
		BaseStep step = run(city, country);
		assertEquals(0, step.getErrors());
		assertEquals(2, step.getOutputRows().size());
		assertSame(city, step.getOutputRows().get(0));
		// For the second row only the contents are compared: schema, table and file path must come
		// through unchanged.
		assertArrayEquals(new Object[] { "copy_test", "country", country[2] }, step.getOutputRows().get(1));
		assertEquals("(1,Lyon) (2," + krakow + ")", query("copy_test.city"));
		assertEquals("(FR)", query("copy_test.country"));

		// Without truncation, a second COPY FROM appends, so each row now appears twice.
		run(city);
		assertEquals("(1,Lyon) (1,Lyon) (2," + krakow + ") (2," + krakow + ")", query("copy_test.city"));
		meta.setTruncateBeforeCopyFrom(true);
		// With truncation on, the table is emptied before the load, leaving a single copy of each
		// row.
		run(city);
		assertEquals("(1,Lyon) (2," + krakow + ")", query("copy_test.city"));
		// x cannot be read into the integer id column, so the load must fail with one error. The
		// next assertion requires the earlier rows to survive even though truncation is on.
		assertEquals(1, run(new Object[] { "copy_test", "city", file("bad.tsv", "x\tLyon\n", StandardCharsets.UTF_8) }).getErrors());
		assertEquals("(1,Lyon) (2," + krakow + ")", query("copy_test.city"));
	}

	@Test
	public void copyToWritesTheTableInTheEncoding() throws Exception {
		connection.createStatement().execute("INSERT INTO copy_test.city VALUES (1, 'Kraków')");
		// A lower-case copy type must still select COPY TO.
		meta.setCopyType("copy to");
		meta.setEncoding("ISO-8859-1");
		String out = new File(folder, "out.tsv").getPath();
		assertEquals(0, run(new Object[] { "copy_test", "city", out }).getErrors());
		// The file is decoded as ISO-8859-1 to show that the step wrote it in the configured
		// encoding. COPY text format separates columns with a tab and ends each row with a
		// newline.
		assertEquals("1\tKraków\n", new String(Files.readAllBytes(new File(out).toPath()), StandardCharsets.ISO_8859_1));
	}

	@Test
	public void unknownTableFailsTheStep() throws Exception {
		// With no schema and a table that does not exist, the step must report one error, forward
		// nothing and close its database connection.
		BaseStep step = run(new Object[] { null, "no_such_table", file("x.tsv", "1\n", StandardCharsets.UTF_8) });
		assertEquals(1, step.getErrors());
		assertEquals(0, step.getOutputRows().size());
		assertTrue(((PostgresqlCopyManager) step).connection.isClosed());
	}

	@Test
	public void settingsSurviveXmlAndRepository() throws Exception {
		// Index 1 is the real connection. loadXML and readRep must resolve it back to the very
		// same object from the list passed in.
		meta.setDatabase(transMeta.getDatabases().get(1));
		meta.setEncoding("UTF-8");
		meta.setTruncateBeforeCopyFrom(true);
		String xml = "<step>" + meta.getXML() + "</step>";
		PostgresqlCopyManagerMeta fromXml = new PostgresqlCopyManagerMeta();
		fromXml.loadXML(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new org.xml.sax.InputSource(new java.io.StringReader(xml)))
				.getDocumentElement(), transMeta.getDatabases(), new HashMap<String, Counter>());
		// Identical XML before and after the round trip means every setting was written and read
		// back.
		assertEquals(xml, "<step>" + fromXml.getXML() + "</step>");
		assertSame(meta.getDatabase(), fromXml.getDatabase());

		Repository repository = new Repository();
		meta.saveRep(repository, () -> "trans", () -> "step");
		PostgresqlCopyManagerMeta fromRepository = new PostgresqlCopyManagerMeta();
		fromRepository.readRep(repository, () -> "step", transMeta.getDatabases(), new HashMap<String, Counter>());
		assertEquals(xml, "<step>" + fromRepository.getXML() + "</step>");
		assertSame(meta.getDatabase(), fromRepository.getDatabase());
	}

	@Test
	public void checkNeedsInput() {
		List<CheckResultInterface> remarks = new ArrayList<CheckResultInterface>();
		// check is called once with one input step and once with none, and its remarks are read
		// back in call order.
		meta.check(remarks, transMeta, null, null, new String[] { "input" }, new String[0], null);
		meta.check(remarks, transMeta, null, null, new String[0], new String[0], null);
		assertEquals(CheckResultInterface.TYPE_RESULT_OK, remarks.get(0).getType());
		assertEquals(CheckResultInterface.TYPE_RESULT_ERROR, remarks.get(1).getType());
	}

	@Test
	public void dialogOkWritesTheMetaAndCancelLeavesIt() throws Exception {
		Display display = Display.getDefault();
		Shell shell = new Shell(display);
		String before = meta.getXML();
		PostgresqlCopyManagerDialog dialog = new PostgresqlCopyManagerDialog(shell, meta, transMeta, "copy");
		// asyncExec queues the edits to run inside the event loop that open starts, after the
		// widgets exist; press then fires the button listener directly.
		display.asyncExec(() -> {
			dialog.wTableNameField.setText("edited");
			press(dialog.wCancel);
		});
		assertEquals(null, dialog.open());
		// The table field was edited before Cancel, yet the meta must serialize exactly as before.
		assertEquals(before, meta.getXML());

		PostgresqlCopyManagerDialog okDialog = new PostgresqlCopyManagerDialog(shell, meta, transMeta, "copy");
		display.asyncExec(() -> {
			okDialog.wStepname.setText("renamed");
			// other is the first connection in the list, so OK must store the transformation's
			// connection at index 0.
			okDialog.wConnection.setText("other");
			okDialog.wCopyType.setText("COPY TO");
			okDialog.wSchemaNameField.setText("s");
			okDialog.wTableNameField.setText("t");
			okDialog.wFileNameField.setText("f");
			okDialog.wEncoding.setText("UTF-16");
			okDialog.wTruncate.setSelection(true);
			press(okDialog.wOK);
		});
		assertEquals("renamed", okDialog.open());
		assertSame(transMeta.getDatabases().get(0), meta.getDatabase());
		assertEquals("COPY TO s t f UTF-16 true", meta.getCopyType() + " " + meta.getSchemaNameField() + " " + meta.getTableNameField() + " "
				+ meta.getFileNameField() + " " + meta.getEncoding() + " " + meta.isTruncateBeforeCopyFrom());
		shell.dispose();
	}

	/**
	 * Runs the Selection listeners the dialog registered on the button, without a real mouse
	 * click.
	 */
	private static void press(Button button) {
		button.notifyListeners(SWT.Selection, new Event());
	}
}
