/*
 * Holds per-copy runtime data for the ODT-to-PDF step, namely the output row layout built from the
 * first row.
 */
package com.lansavex.pdi.plugin.converter;

import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.trans.step.BaseStepData;
import org.pentaho.di.trans.step.StepDataInterface;

/**
 * Data class for OdtToPdfConverter.
 */
public class OdtToPdfConverterData extends BaseStepData implements StepDataInterface
{
  public RowMetaInterface outputRowMeta;
}
