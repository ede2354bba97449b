/*
 * Declares far fewer methods than PDI's StepMetaInterface.
 */
package org.pentaho.di.trans.step;

import java.util.List;
import java.util.Map;

import org.eclipse.swt.widgets.Shell;
import org.pentaho.di.core.CheckResultInterface;
import org.pentaho.di.core.Counter;
import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.core.exception.KettleXMLException;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.core.variables.VariableSpace;
import org.pentaho.di.repository.ObjectId;
import org.pentaho.di.repository.Repository;
import org.pentaho.di.trans.Trans;
import org.pentaho.di.trans.TransMeta;
import org.w3c.dom.Node;

/** Stand-in for PDI's API: the settings of a step, and what the host creates from them. */
public interface StepMetaInterface {

	void setDefault();

	Object clone();

	String getXML() throws KettleException;

	/**
	 * Declares no checked exception here, unlike PDI, where getFields throws KettleStepException.
	 */
	void getFields(RowMetaInterface r, String origin, RowMetaInterface[] info, StepMeta nextStep, VariableSpace space);

	void loadXML(Node stepnode, List<DatabaseMeta> databases, Map<String, Counter> counters) throws KettleXMLException;

	void check(List<CheckResultInterface> remarks, TransMeta transmeta, StepMeta stepMeta, RowMetaInterface prev, String[] input,
			String[] output, RowMetaInterface info);

	StepDialogInterface getDialog(Shell shell, StepMetaInterface meta, TransMeta transMeta, String name);

	StepInterface getStep(StepMeta stepMeta, StepDataInterface stepDataInterface, int copyNr, TransMeta transMeta, Trans trans);

	StepDataInterface getStepData();

	void readRep(Repository rep, ObjectId id_step, List<DatabaseMeta> databases, Map<String, Counter> counters) throws KettleException;

	void saveRep(Repository rep, ObjectId id_transformation, ObjectId id_step) throws KettleException;
}
