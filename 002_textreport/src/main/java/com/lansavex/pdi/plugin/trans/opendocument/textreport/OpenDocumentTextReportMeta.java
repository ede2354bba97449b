/*
 * Holds the settings of a step that fills an ODT template, named in one input field, with XML data
 * from a second field and writes the result to a path taken from a third field. It also holds a
 * map from document metadata names to the input fields that carry their values. The XML data field
 * holds either the XML text itself or, when xmlDataIsFile is true, a location to read it from.
 * getXML/loadXML and saveRep/readRep are mirror pairs using the same keys, and both write the
 * metadata map as one repeated group per entry. clone copies the map, so a clone can be edited
 * without changing the original.
 */
package com.lansavex.pdi.plugin.trans.opendocument.textreport;

import java.util.HashMap;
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
 * Paramètres de l'étape. Le XML et le référentiel les rangent sous les mêmes noms ; les métadonnées
 * y sont une liste de couples nom / champ.
 */
public class OpenDocumentTextReportMeta extends BaseStepMeta implements StepMetaInterface
{
    private String odtTemplateFieldName;
    private String xmlDataFieldName;
    private String odtOutputFieldName;
    /**
     * When true, the XML data field holds a location to read the XML from; when false, it holds
     * the XML text itself.
     */
    private boolean xmlDataIsFile;
    // Nom de la métadonnée -> champ d'entrée qui porte sa valeur
    private HashMap<String, String> metadata = new HashMap<String, String>();

    public String getOdtTemplateFieldName()
    {
        return odtTemplateFieldName;
    }

    public void setOdtTemplateFieldName(String odtTemplateFieldName)
    {
        this.odtTemplateFieldName = odtTemplateFieldName;
    }

    public String getXmlDataFieldName()
    {
        return xmlDataFieldName;
    }

    public void setXmlDataFieldName(String xmlDataFieldName)
    {
        this.xmlDataFieldName = xmlDataFieldName;
    }

    public String getOdtOutputFieldName()
    {
        return odtOutputFieldName;
    }

    public void setOdtOutputFieldName(String odtOutputFieldName)
    {
        this.odtOutputFieldName = odtOutputFieldName;
    }

    public boolean getXmlDataIsFile()
    {
        return xmlDataIsFile;
    }

    public void setXmlDataIsFile(boolean xmlDataIsFile)
    {
        this.xmlDataIsFile = xmlDataIsFile;
    }

    /**
     * Returns the live map, so callers such as the tests can add entries in place. Entries put
     * here are written by getXML and saveRep.
     */
    public HashMap<String, String> getMetadata()
    {
        return metadata;
    }

    public void setMetadata(HashMap<String, String> metadata)
    {
        // A null argument becomes an empty map, so getXML and saveRep never iterate a null.
        this.metadata = metadata == null ? new HashMap<String, String>() : metadata;
    }

    public void setDefault()
    {
        xmlDataIsFile = false;
        // Replaces the map instead of clearing it, so a map handed out earlier by getMetadata
        // keeps its entries.
        metadata = new HashMap<String, String>();
    }

    public Object clone()
    {
        OpenDocumentTextReportMeta retval = (OpenDocumentTextReportMeta) super.clone();
        // super.clone copies fields shallowly. Without this line, the clone and the original would
        // share one map, and an edit to either would show in both.
        retval.metadata = new HashMap<String, String>(metadata);
        return retval;
    }

    public String getXML() throws KettleException
    {
        StringBuffer retval = new StringBuffer();
        retval.append("    ").append(XMLHandler.addTagValue("odtTemplateFieldName", odtTemplateFieldName));
        retval.append("    ").append(XMLHandler.addTagValue("xmlDataFieldName", xmlDataFieldName));
        retval.append("    ").append(XMLHandler.addTagValue("odtOutputFieldName", odtOutputFieldName));
        retval.append("    ").append(XMLHandler.addTagValue("xmlDataIsFile", xmlDataIsFile));
        // HashMap iteration order is unspecified, so the order of the metadata groups in the XML
        // can vary; loadXML does not depend on that order.
        for (Map.Entry<String, String> entry : metadata.entrySet())
        {
            // Each entry becomes one metadata element holding a name tag and a field tag.
            // addTagValue escapes the text, so a name containing an ampersand still yields valid
            // XML.
            retval.append("    <metadata>").append(XMLHandler.addTagValue("name", entry.getKey()));
            retval.append(XMLHandler.addTagValue("field", entry.getValue())).append("</metadata>\n");
        }
        return retval.toString();
    }

    public void getFields(RowMetaInterface r, String origin, RowMetaInterface[] info, StepMeta nextStep, VariableSpace space)
    {
        // Aucun champ ajouté
    }

    public void loadXML(Node stepnode, List<DatabaseMeta> databases, Map<String, Counter> counters) throws KettleXMLException
    {
        try
        {
            odtTemplateFieldName = XMLHandler.getTagValue(stepnode, "odtTemplateFieldName");
            xmlDataFieldName = XMLHandler.getTagValue(stepnode, "xmlDataFieldName");
            odtOutputFieldName = XMLHandler.getTagValue(stepnode, "odtOutputFieldName");
            // A missing tag gives null, which compares false, so the data is then treated as XML
            // text.
            xmlDataIsFile = "Y".equalsIgnoreCase(XMLHandler.getTagValue(stepnode, "xmlDataIsFile"));
            // A new map on every load drops the entries of an earlier load instead of merging with
            // them.
            metadata = new HashMap<String, String>();
            for (Node node : XMLHandler.getNodes(stepnode, "metadata"))
            {
                // If two metadata elements share a name, the later one wins, because HashMap.put
                // replaces the value.
                metadata.put(XMLHandler.getTagValue(node, "name"), XMLHandler.getTagValue(node, "field"));
            }
        }
        catch (Exception e)
        {
            throw new KettleXMLException("Unable to read step info from XML node", e);
        }
    }

    public void check(List<CheckResultInterface> remarks, TransMeta transmeta, StepMeta stepMeta, RowMetaInterface prev,
            String[] input, String[] output, RowMetaInterface info)
    {
        // Only checks that some step feeds this one; the configured field names are not looked up
        // in prev.
        if (input.length > 0)
        {
            remarks.add(new CheckResult(CheckResult.TYPE_RESULT_OK, "Step is receiving info from other steps.", stepMeta));
        }
        else
        {
            remarks.add(new CheckResult(CheckResult.TYPE_RESULT_ERROR, "No input received from other steps.", stepMeta));
        }
    }

    public StepInterface getStep(StepMeta stepMeta, StepDataInterface stepDataInterface, int copyNr, TransMeta transMeta, Trans trans)
    {
        return new OpenDocumentTextReport(stepMeta, stepDataInterface, copyNr, transMeta, trans);
    }

    public StepDataInterface getStepData()
    {
        return new OpenDocumentTextReportData();
    }

    public void readRep(Repository rep, ObjectId id_step, List<DatabaseMeta> databases, Map<String, Counter> counters) throws KettleException
    {
        try
        {
            odtTemplateFieldName = rep.getStepAttributeString(id_step, "odtTemplateFieldName");
            xmlDataFieldName = rep.getStepAttributeString(id_step, "xmlDataFieldName");
            odtOutputFieldName = rep.getStepAttributeString(id_step, "odtOutputFieldName");
            xmlDataIsFile = rep.getStepAttributeBoolean(id_step, "xmlDataIsFile");
            metadata = new HashMap<String, String>();
            // The number of saved entries is the number of metadata_name attributes. Entry i then
            // pairs metadata_name and metadata_field at index i.
            int nrMetadata = rep.countNrStepAttributes(id_step, "metadata_name");
            for (int i = 0; i < nrMetadata; i++)
            {
                metadata.put(rep.getStepAttributeString(id_step, i, "metadata_name"), rep.getStepAttributeString(id_step, i, "metadata_field"));
            }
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
            rep.saveStepAttribute(id_transformation, id_step, "odtTemplateFieldName", odtTemplateFieldName);
            rep.saveStepAttribute(id_transformation, id_step, "xmlDataFieldName", xmlDataFieldName);
            rep.saveStepAttribute(id_transformation, id_step, "odtOutputFieldName", odtOutputFieldName);
            rep.saveStepAttribute(id_transformation, id_step, "xmlDataIsFile", xmlDataIsFile);
            // The name and field of one entry are saved at the same index. i advances only after
            // the field, so entries land at 0, 1, 2 and so on, as readRep expects.
            int i = 0;
            for (Map.Entry<String, String> entry : metadata.entrySet())
            {
                rep.saveStepAttribute(id_transformation, id_step, i, "metadata_name", entry.getKey());
                rep.saveStepAttribute(id_transformation, id_step, i++, "metadata_field", entry.getValue());
            }
        }
        catch (Exception e)
        {
            throw new KettleException("Unable to write step info in repository", e);
        }
    }
}
