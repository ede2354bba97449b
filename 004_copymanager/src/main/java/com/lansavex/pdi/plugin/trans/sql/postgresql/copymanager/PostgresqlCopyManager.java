/*
 * Runs a Kettle step that, for each incoming row, copies a whole PostgreSQL table to a file or
 * loads a file into a table through the driver's CopyManager, then passes the row on unchanged.
 * The first row opens one JDBC connection with auto-commit off and caches the field indexes,
 * charset and truncate flag in fields, and every later row reuses them. For each row the schema,
 * table and file names are read from the row, the table name is resolved by the server in
 * quoteTableName, and the copy is committed before the row is forwarded. run calls processRow
 * until input ends or the step is stopped, and its finally block calls dispose, which closes the
 * connection.
 */
package com.lansavex.pdi.plugin.trans.sql.postgresql.copymanager;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.pentaho.di.core.Const;
import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.trans.Trans;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.BaseStep;
import org.pentaho.di.trans.step.StepDataInterface;
import org.pentaho.di.trans.step.StepInterface;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;
import org.postgresql.copy.CopyManager;
import org.postgresql.core.BaseConnection;

public class PostgresqlCopyManager extends BaseStep implements StepInterface {

	private PostgresqlCopyManagerData data;
	private PostgresqlCopyManagerMeta meta;

	/**
	 * Opened on the first row and shared by every later row; it stays null until then, which is
	 * how processRow and dispose tell whether there is anything to close.
	 */
	Connection connection;
	/**
	 * Wraps the same connection, so each COPY runs inside the transaction that processRow commits
	 * once per row.
	 */
	CopyManager copyManager;

	private String copyType;
	/**
	 * Positions resolved once on the first row from the configured field names, so every row must
	 * have the same layout as the first one.
	 */
	private Integer schemaNameFieldIndex;
	private Integer tableNameFieldIndex;
	private Integer fileNameFieldIndex;
	/**
	 * Falls back to the JVM default when the configured name is null, malformed or unsupported,
	 * because Charset.forName throws in each of those cases.
	 */
	private Charset charset;
	private boolean truncate;

	public PostgresqlCopyManager(StepMeta stepMeta, StepDataInterface stepDataInterface, int copyNr, TransMeta transMeta, Trans trans) {
		super(stepMeta, stepDataInterface, copyNr, transMeta, trans);
	}

	/**
	 * Handles one input row per call: it returns false once input is exhausted and true after the
	 * row has been copied and forwarded, and it rethrows any JDBC or file failure as a
	 * KettleException, which run turns into a step error.
	 */
	@Override
	public boolean processRow(StepMetaInterface smi, StepDataInterface sdi) throws KettleException {
		meta = (PostgresqlCopyManagerMeta) smi;
		data = (PostgresqlCopyManagerData) sdi;

		Object[] r = getRow(); // get row, set busy!
		// A null row means the input is finished. The connection opened on the first row is closed
		// here, and dispose closes it too when a copy fails or the transformation is stopped.
		if (r == null) { // no more input to be expected...

			if (connection != null) {
				try {
					connection.close();
				} catch (SQLException e) {
					throw new KettleException("Error initialize connection", e);
				}
			}

			setOutputDone();
			return false;
		}

		if (first) {
			first = false;

			// The output layout equals the input layout because getFields adds nothing, and later
			// rows are read through this copy.
			data.outputRowMeta = getInputRowMeta().clone();
			meta.getFields(data.outputRowMeta, getStepname(), null, null, this);

			// Init connection
			DatabaseMeta database = meta.getDatabase();

			String driverClass = environmentSubstitute(database.getDriverClass());
			String databaseName = environmentSubstitute(database.getDatabaseName());
			String portNumber = environmentSubstitute(database.getDatabasePortNumberString());
			String hostName = environmentSubstitute(database.getHostname());
			String userName = environmentSubstitute(database.getUsername());
			String password = environmentSubstitute(database.getPassword());

			try {
				Class.forName(driverClass);
				connection = DriverManager.getConnection("jdbc:postgresql://" + hostName + ":" + portNumber + "/" + databaseName, userName, password);
				connection.setAutoCommit(false);
				// CopyManager needs the PostgreSQL driver's own connection class, so driverClass
				// must name that driver; a connection of another class fails this cast with a
				// ClassCastException, not a KettleException.
				copyManager = new CopyManager((BaseConnection) connection);
			} catch (SQLException e) {
				throw new KettleException("Error initialize connection", e);
			} catch (ClassNotFoundException e) {
				throw new KettleException("Error initialize connection", e);
			}

			// Keep the step settings in memory
			copyType = meta.getCopyType();
			schemaNameFieldIndex = getInputRowMeta().indexOfValue(meta.getSchemaNameField());
			tableNameFieldIndex = getInputRowMeta().indexOfValue(meta.getTableNameField());
			fileNameFieldIndex = getInputRowMeta().indexOfValue(meta.getFileNameField());
			try {
				charset = Charset.forName(meta.getEncoding());
			} catch (Exception e) {
				charset = Charset.defaultCharset();
			}
			truncate = meta.isTruncateBeforeCopyFrom();

			logBasic("Initialized successfully");
		}

		String schemaName = data.outputRowMeta.getString(r, schemaNameFieldIndex);
		String tableName = data.outputRowMeta.getString(r, tableNameFieldIndex);
		String fileName = data.outputRowMeta.getString(r, fileNameFieldIndex);
		String fullTableName;
		// A null or empty schema leaves the name unqualified so the server's search_path chooses
		// the schema: schema sales with table orders gives sales.orders, while an empty schema
		// gives just orders.
		if (schemaName != null && !schemaName.isEmpty()) {
			fullTableName = schemaName + "." + tableName;
		} else {
			fullTableName = tableName;
		}

		try {
			String quotedTableName = quoteTableName(fullTableName);
			// Any value other than COPY TO, in any letter case, takes the load branch that reads
			// the file into the table.
			if (copyType.equalsIgnoreCase("COPY TO")) {
				// Streams the table's rows into the named file in the chosen charset and
				// overwrites any existing content; the writer is closed in finally so the file is
				// released even when the copy fails.
				OutputStreamWriter outputStreamWriter = new OutputStreamWriter(new FileOutputStream(fileName), charset.displayName());
				try {
					copyManager.copyOut("COPY " + quotedTableName + " TO STDOUT", outputStreamWriter);
				} finally {
					outputStreamWriter.close();
				}
			} else {
				// CASCADE also empties tables that reference this one through foreign keys.
				if (truncate) {
					Statement statement = connection.createStatement();
					try {
						statement.execute("TRUNCATE " + quotedTableName + " CASCADE");
					} finally {
						statement.close();
					}
				}

				// Reads the file as text in the chosen charset and streams it to the server; the
				// reader is closed in finally whatever the outcome.
				InputStreamReader inputStreamReader = new InputStreamReader(new FileInputStream(fileName), charset.displayName());
				try {
					copyManager.copyIn("COPY " + quotedTableName + " FROM STDOUT", inputStreamReader);
				} finally {
					inputStreamReader.close();
				}
			}
			// Each row's truncate and load are committed together, so a failed load keeps the table as it was.
			connection.commit();
		} catch (FileNotFoundException e) {
			// FileNotFoundException is caught before IOException because it is a subclass of it,
			// and all three cases carry the same message naming the copy type and the table.
			throw new KettleException("Error with " + meta.getCopyType() + " on table " + fullTableName, e);
		} catch (SQLException e) {
			throw new KettleException("Error with " + meta.getCopyType() + " on table " + fullTableName, e);
		} catch (IOException e) {
			throw new KettleException("Error with " + meta.getCopyType() + " on table " + fullTableName, e);
		}

		// Forwarded only after the commit, so a downstream step sees a row only once its copy has
		// succeeded.
		putRow(data.outputRowMeta, r);

		if (checkFeedback(getLinesRead())) {
			logBasic("Linenr " + getLinesRead());
		}

		return true;
	}

	/**
	 * Asks the server to resolve the name: casting text to regclass looks the table up through
	 * search_path, and casting back to text gives its canonical, quoted-where-needed form, so
	 * sales.orders comes back as orders when sales is on the search_path. Unquoted names are
	 * folded to lower case, an unknown name makes the server raise its own SQLException, and a
	 * null name gives a null result that is reported as Table not found.
	 */
	private String quoteTableName(String tableName) throws SQLException {
		PreparedStatement statement = connection.prepareStatement("SELECT CAST(CAST(? AS text) AS regclass)::text");
		try {
			statement.setString(1, tableName);
			ResultSet resultSet = statement.executeQuery();
			if (!resultSet.next() || resultSet.getString(1) == null) {
				throw new SQLException("Table not found: " + tableName);
			}
			return resultSet.getString(1);
		} finally {
			statement.close();
		}
	}

	/**
	 * Only binds meta and data; the connection is opened later, on the first row in processRow.
	 */
	@Override
	public boolean init(StepMetaInterface smi, StepDataInterface sdi) {
		meta = (PostgresqlCopyManagerMeta) smi;
		data = (PostgresqlCopyManagerData) sdi;

		return super.init(smi, sdi);
	}

	/**
	 * Closes the connection whether the step finished, failed or was stopped, and logs a close
	 * failure instead of throwing it so the base cleanup still runs.
	 */
	@Override
	public void dispose(StepMetaInterface smi, StepDataInterface sdi) {
		meta = (PostgresqlCopyManagerMeta) smi;
		data = (PostgresqlCopyManagerData) sdi;

		if (connection != null) {
			try {
				connection.close();
			} catch (SQLException e) {
				logError("Error closing connection : " + e.toString());
			}
		}

		super.dispose(smi, sdi);
	}

	/***********************************************
	 * RUN
	 ***********************************************/

	@Override
	public void run() {
		logBasic("Starting to run...");
		// Loops until processRow reports the end of input or the step is stopped; any exception
		// records one error and stops the whole transformation, and the finally block disposes the
		// step and marks it stopped.
		try {
			while (processRow(meta, data) && !isStopped())
				;
		} catch (Exception e) {
			logError("Unexpected error : " + e.toString());
			logError(Const.getStackTracker(e));
			setErrors(1);
			stopAll();
		} finally {
			dispose(meta, data);
			logBasic("Finished, processing " + getLinesRead() + " rows");
			markStop();
		}
	}

}
