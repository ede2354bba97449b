/*
 * Per-step runtime state extending Kettle's BaseStepData, carrying only the output row layout.
 */
package com.lansavex.pdi.plugin.trans.pdf.pdfmerge;

import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.trans.step.BaseStepData;
import org.pentaho.di.trans.step.StepDataInterface;

/**
 * Store row metadata
 * 
 */
public class PdfMergeData extends BaseStepData implements StepDataInterface {

	/**
	 * Layout of emitted rows; stays null until the step assigns it.
	 */
	public RowMetaInterface outputRowMeta;

	/**
	 * default constructor
	 */
	public PdfMergeData() {
		super();
	}
}
