/*
 * Holds the three settings of a step that turns an ODT file, named in one input field, into a PDF
 * file named in another, optionally copying the document metadata. The settings are stored as XML
 * through getXML and loadXML, and in a repository through saveRep and readRep. Each pair uses the
 * same three keys, so a value written by one is read back by the other. The meta also builds the
 * runtime step and its data object, and check looks only at whether any step feeds this one.
 */
package com.lansavex.pdi.plugin.converter;

import java.util.List;
import java.util.Map;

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
import org.pentaho.di.trans.step.StepInterface;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;
import org.w3c.dom.Node;

/**
 * Settings of the ODT to PDF step. XML and the repository store them under the same names.
 */
public class OdtToPdfConverterMeta extends BaseStepMeta implements StepMetaInterface
{
  /** Input field holding the ODT file name. */
  private String inputFileFieldName;
  /** Input field holding the PDF file name. */
  private String outputFileFieldName;
  /** Whether the ODT metadata is copied into the PDF. */
  private boolean withMetadata;

  public String getInputFileFieldName()
  {
    return inputFileFieldName;
  }

  public void setInputFileFieldName(String inputFileFieldName)
  {
    this.inputFileFieldName = inputFileFieldName;
  }

  public String getOutputFileFieldName()
  {
    return outputFileFieldName;
  }

  public void setOutputFileFieldName(String outputFileFieldName)
  {
    this.outputFileFieldName = outputFileFieldName;
  }

  public boolean isWithMetadata()
  {
    return withMetadata;
  }

  public void setWithMetadata(boolean withMetadata)
  {
    this.withMetadata = withMetadata;
  }

  /**
   * Resets only the metadata flag. The two field names keep whatever they held, which on a fresh
   * instance is null.
   */
  public void setDefault()
  {
    withMetadata = false;
  }

  /**
   * Writes one tag per setting. The boolean goes through XMLHandler's boolean overload, whose Y/N
   * form is what loadXML tests for.
   */
  public String getXML() throws KettleException
  {
    StringBuffer retval = new StringBuffer();
    retval.append("    ").append(XMLHandler.addTagValue("inputFileFieldName", inputFileFieldName));
    retval.append("    ").append(XMLHandler.addTagValue("outputFileFieldName", outputFileFieldName));
    retval.append("    ").append(XMLHandler.addTagValue("withMetadata", withMetadata));
    return retval.toString();
  }

  public void getFields(RowMetaInterface r, String origin, RowMetaInterface[] info, StepMeta nextStep, VariableSpace space)
  {
    // Don't add any field
  }

  public void loadXML(Node stepnode, List<DatabaseMeta> databases, Map<String, Counter> counters) throws KettleXMLException
  {
    try
    {
      inputFileFieldName = XMLHandler.getTagValue(stepnode, "inputFileFieldName");
      outputFileFieldName = XMLHandler.getTagValue(stepnode, "outputFileFieldName");
      // A missing tag yields null, and "Y".equalsIgnoreCase(null) is false, so XML without this
      // tag loads with metadata copying off.
      withMetadata = "Y".equalsIgnoreCase(XMLHandler.getTagValue(stepnode, "withMetadata"));
    }
    catch (Exception e)
    {
      // Any failure while reading is rethrown as a KettleXMLException that keeps the cause.
      throw new KettleXMLException("Unable to read step info from XML node", e);
    }
  }

  public void check(List<CheckResultInterface> remarks, TransMeta transmeta, StepMeta stepMeta, RowMetaInterface prev,
      String[] input, String[] output, RowMetaInterface info)
  {
    // Only the number of input steps is checked. The two configured field names are not looked up
    // in the incoming row.
    if (input.length > 0)
    {
      remarks.add(new CheckResult(CheckResult.TYPE_RESULT_OK, "Step is receiving info from other steps.", stepMeta));
    }
    else
    {
      remarks.add(new CheckResult(CheckResult.TYPE_RESULT_ERROR, "No input received from other steps.", stepMeta));
    }
  }

  /**
   * Builds a new runtime step for each copy number it is called with.
   */
  public StepInterface getStep(StepMeta stepMeta, StepDataInterface stepDataInterface, int copyNr, TransMeta transMeta, Trans trans)
  {
    return new OdtToPdfConverter(stepMeta, stepDataInterface, copyNr, transMeta, trans);
  }

  /**
   * Returns a fresh data object on every call, so no step copy shares its data object with
   * another.
   */
  public StepDataInterface getStepData()
  {
    return new OdtToPdfConverterData();
  }

  public void readRep(Repository rep, ObjectId id_step, List<DatabaseMeta> databases, Map<String, Counter> counters) throws KettleException
  {
    try
    {
      inputFileFieldName = rep.getStepAttributeString(id_step, "inputFileFieldName");
      outputFileFieldName = rep.getStepAttributeString(id_step, "outputFileFieldName");
      // The flag is read with the boolean accessor that matches the boolean saveStepAttribute
      // overload used in saveRep.
      withMetadata = rep.getStepAttributeBoolean(id_step, "withMetadata");
    }
    catch (Exception e)
    {
      throw new KettleException("Unable to read step info from repository", e);
    }
  }

  public void saveRep(Repository rep, ObjectId id_transformation, ObjectId id_step) throws KettleException
  {
    try
    {
      // These keys must stay identical to those in readRep. Renaming one here without the other
      // leaves the setting null or false on reload.
      rep.saveStepAttribute(id_transformation, id_step, "inputFileFieldName", inputFileFieldName);
      rep.saveStepAttribute(id_transformation, id_step, "outputFileFieldName", outputFileFieldName);
      rep.saveStepAttribute(id_transformation, id_step, "withMetadata", withMetadata);
    }
    catch (Exception e)
    {
      throw new KettleException("Unable to write step info in repository", e);
    }
  }
}
