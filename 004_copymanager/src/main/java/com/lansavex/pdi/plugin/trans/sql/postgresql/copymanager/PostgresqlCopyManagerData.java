/*
 * Holds per-run state for the copy step; processRow sets outputRowMeta on the first row and reads
 * every row's values through it.
 */
package com.lansavex.pdi.plugin.trans.sql.postgresql.copymanager;

import org.pentaho.di.core.database.Database;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.trans.step.BaseStepData;
import org.pentaho.di.trans.step.StepDataInterface;
import org.postgresql.PGConnection;

public class PostgresqlCopyManagerData extends BaseStepData implements StepDataInterface {
	public RowMetaInterface outputRowMeta;
	public Database db = null;
	public PGConnection pgdb;
}
