/*
 * Holds the step's settings (the connection, the copy direction, the names of the row fields
 * carrying schema, table and file, the file encoding and the truncate flag) and moves them between
 * memory, transformation XML and a repository. getXML and loadXML use the same tag names, and
 * saveRep and readRep use the same attribute keys, so a setting added to one method of a pair must
 * be added to the other. It is also the factory the engine uses for the dialog, the running step
 * and its data object, and check reports whether the step has input.
 */
package com.lansavex.pdi.plugin.trans.sql.postgresql.copymanager;

import java.util.List;
import java.util.Map;

import org.eclipse.swt.widgets.Shell;
import org.pentaho.di.core.CheckResult;
import org.pentaho.di.core.CheckResultInterface;
import org.pentaho.di.core.Counter;
import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.core.exception.KettleXMLException;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.core.variables.VariableSpace;
import org.pentaho.di.core.xml.XMLHandler;
import org.pentaho.di.repository.ObjectId;
import org.pentaho.di.repository.Repository;
import org.pentaho.di.trans.Trans;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.BaseStepMeta;
import org.pentaho.di.trans.step.StepDataInterface;
import org.pentaho.di.trans.step.StepDialogInterface;
import org.pentaho.di.trans.step.StepInterface;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;
import org.w3c.dom.Node;

public class PostgresqlCopyManagerMeta extends BaseStepMeta implements StepMetaInterface {

	/**
	 * May be null, and getXML then writes an empty connection name.
	 */
	private DatabaseMeta database;
	/**
	 * The step compares this with COPY TO, ignoring case, and treats any other value as a load
	 * from file into the table.
	 */
	private String copyType;
	/**
	 * These three hold names of input fields, not values; the step reads the schema, table and
	 * file name from those fields on each row.
	 */
	private String schemaNameField;
	private String tableNameField;
	private String fileNameField;
	/**
	 * Passed to Charset.forName by the step, which uses the platform default when this is missing
	 * or unknown.
	 */
	private String encoding;
	private boolean truncateBeforeCopyFrom;

	public DatabaseMeta getDatabase() {
		return database;
	}

	public void setDatabase(DatabaseMeta database) {
		this.database = database;
	}

	public String getCopyType() {
		return copyType;
	}

	public void setCopyType(String copyType) {
		this.copyType = copyType;
	}

	public String getSchemaNameField() {
		return schemaNameField;
	}

	public void setSchemaNameField(String schemaNameField) {
		this.schemaNameField = schemaNameField;
	}

	public String getTableNameField() {
		return tableNameField;
	}

	public void setTableNameField(String tableNameField) {
		this.tableNameField = tableNameField;
	}

	public String getFileNameField() {
		return fileNameField;
	}

	public void setFileNameField(String fileNameField) {
		this.fileNameField = fileNameField;
	}

	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public boolean isTruncateBeforeCopyFrom() {
		return truncateBeforeCopyFrom;
	}

	public void setTruncateBeforeCopyFrom(boolean truncateBeforeCopyFrom) {
		this.truncateBeforeCopyFrom = truncateBeforeCopyFrom;
	}

	/**
	 * Resets only the connection and the truncate flag; copy type, field names and encoding keep
	 * what they held, which is null on a new instance.
	 */
	@Override
	public void setDefault() {
		database = null;
		truncateBeforeCopyFrom = false;
	}

	@Override
	public Object clone() {
		return super.clone();
	}

	/**
	 * Writes each setting as its own tag, indented to sit inside the step element; loadXML reads
	 * the boolean tag back as true only when it holds Y in any case.
	 */
	@Override
	public String getXML() throws KettleException {
		StringBuffer retval = new StringBuffer();
		retval.append("    ").append(XMLHandler.addTagValue("connection", database == null ? "" : database.getName()));
		retval.append("    ").append(XMLHandler.addTagValue("copyType", copyType));
		retval.append("    ").append(XMLHandler.addTagValue("schemaNameField", schemaNameField));
		retval.append("    ").append(XMLHandler.addTagValue("tableNameField", tableNameField));
		retval.append("    ").append(XMLHandler.addTagValue("fileNameField", fileNameField));
		retval.append("    ").append(XMLHandler.addTagValue("encoding", encoding));
		retval.append("    ").append(XMLHandler.addTagValue("truncateBeforeCopyFrom", truncateBeforeCopyFrom));
		return retval.toString();
	}

	/**
	 * Leaves the row layout untouched, so each row leaves the step with exactly the fields it came
	 * in with.
	 */
	@Override
	public void getFields(RowMetaInterface r, String origin, RowMetaInterface[] info, StepMeta nextStep, VariableSpace space) {
		// Don't add any field
	}

	/**
	 * A missing truncate tag reads as false because only Y, in any case, counts as true, and any
	 * failure while reading the node is wrapped in a KettleXMLException.
	 */
	@Override
	public void loadXML(Node stepnode, List<DatabaseMeta> databases, Map<String, Counter> counters) throws KettleXMLException {
		try {
			String connection = XMLHandler.getTagValue(stepnode, "connection");
			database = DatabaseMeta.findDatabase(databases, connection);
			copyType = XMLHandler.getTagValue(stepnode, "copyType");
			schemaNameField = XMLHandler.getTagValue(stepnode, "schemaNameField");
			tableNameField = XMLHandler.getTagValue(stepnode, "tableNameField");
			fileNameField = XMLHandler.getTagValue(stepnode, "fileNameField");
			encoding = XMLHandler.getTagValue(stepnode, "encoding");
			truncateBeforeCopyFrom = "Y".equalsIgnoreCase(XMLHandler.getTagValue(stepnode, "truncateBeforeCopyFrom"));
		} catch (Exception e) {
			throw new KettleXMLException("Unable to read step info from XML node", e);
		}
	}

	/**
	 * Only checks that at least one step feeds this one; the connection, copy type and field names
	 * are not validated here.
	 */
	@Override
	public void check(List<CheckResultInterface> remarks, TransMeta transmeta, StepMeta stepMeta, RowMetaInterface prev,
			String[] input, String[] output, RowMetaInterface info) {
		if (input.length > 0) {
			CheckResult cr = new CheckResult(CheckResult.TYPE_RESULT_OK, "Step is receiving info from other steps.", stepMeta);
			remarks.add(cr);
		} else {
			CheckResult cr = new CheckResult(CheckResult.TYPE_RESULT_ERROR, "No input received from other steps.", stepMeta);
			remarks.add(cr);
		}
	}

	/**
	 * Builds the settings dialog on this meta object.
	 */
	@Override
	public StepDialogInterface getDialog(Shell shell, StepMetaInterface meta, TransMeta transMeta, String name) {
		return new PostgresqlCopyManagerDialog(shell, meta, transMeta, name);
	}

	/**
	 * Creates the running step, which processRow and run later drive with this meta and the data
	 * object from getStepData.
	 */
	@Override
	public StepInterface getStep(StepMeta stepMeta, StepDataInterface stepDataInterface, int copyNr, TransMeta transMeta, Trans trans) {
		return new PostgresqlCopyManager(stepMeta, stepDataInterface, copyNr, transMeta, trans);
	}

	@Override
	public StepDataInterface getStepData() {
		return new PostgresqlCopyManagerData();
	}

	/**
	 * Mirrors loadXML for repository storage: the connection is resolved through the id_connection
	 * attribute against the given connections, and any failure is wrapped in a KettleXMLException.
	 */
	@Override
	public void readRep(Repository rep, ObjectId id_step, List<DatabaseMeta> databases, Map<String, Counter> counters) throws KettleException {
		try {
			database = rep.loadDatabaseMetaFromStepAttribute(id_step, "id_connection", databases);
			copyType = rep.getStepAttributeString(id_step, "copyType");
			schemaNameField = rep.getStepAttributeString(id_step, "schemaNameField");
			tableNameField = rep.getStepAttributeString(id_step, "tableNameField");
			fileNameField = rep.getStepAttributeString(id_step, "fileNameField");
			encoding = rep.getStepAttributeString(id_step, "encoding");
			truncateBeforeCopyFrom = rep.getStepAttributeBoolean(id_step, "truncateBeforeCopyFrom");
		} catch (Exception e) {
			throw new KettleXMLException("Unable to read step info from repository", e);
		}
	}

	/**
	 * Writes the same keys that readRep reads, with the connection stored by reference under
	 * id_connection; any failure is wrapped and rethrown.
	 */
	@Override
	public void saveRep(Repository rep, ObjectId id_transformation, ObjectId id_step) throws KettleException {
		try {
			rep.saveDatabaseMetaStepAttribute(id_transformation, id_step, "id_connection", database);
			rep.saveStepAttribute(id_transformation, id_step, "copyType", copyType);
			rep.saveStepAttribute(id_transformation, id_step, "schemaNameField", schemaNameField);
			rep.saveStepAttribute(id_transformation, id_step, "tableNameField", tableNameField);
			rep.saveStepAttribute(id_transformation, id_step, "fileNameField", fileNameField);
			rep.saveStepAttribute(id_transformation, id_step, "encoding", encoding);
			rep.saveStepAttribute(id_transformation, id_step, "truncateBeforeCopyFrom", truncateBeforeCopyFrom);
		} catch (Exception e) {
			throw new KettleXMLException("Unable to write step info in repository", e);
		}
	}

}
