/*
 * Per-step runtime state holding the output row metadata that processRow builds from the first
 * row.
 */
package com.lansavex.pdi.plugin.trans.opendocument.textreport;

import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.trans.step.BaseStepData;
import org.pentaho.di.trans.step.StepDataInterface;

public class OpenDocumentTextReportData extends BaseStepData
  implements StepDataInterface
{
    public RowMetaInterface outputRowMeta;
}
