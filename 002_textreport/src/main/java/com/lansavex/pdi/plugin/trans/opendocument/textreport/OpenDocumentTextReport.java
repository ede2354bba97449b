/*
 * Runs as a Pentaho Data Integration transformation step that fills an ODT template with XML data
 * for each incoming row, writes the result, and can then rewrite the document's metadata.
 * processRow reads the template, output and XML locations from row fields named in the step meta
 * and turns paths into URLs through checkFilename. It parses the XML, either from a file or from
 * the field's own text, into a FreeMarker node model, then renders the template with JOOReports.
 * When metadata mappings are configured, it reopens the written file with ODFDOM, sets its
 * properties from row fields and saves it back to the same URL. run calls processRow until input
 * ends or the step is stopped, and the input row is passed on as it came in.
 */
package com.lansavex.pdi.plugin.trans.opendocument.textreport;

import freemarker.ext.dom.NodeModel;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;

import javax.xml.parsers.ParserConfigurationException;

import net.sf.jooreports.templates.DocumentTemplate;
import net.sf.jooreports.templates.DocumentTemplateException;
import net.sf.jooreports.templates.DocumentTemplateFactory;

import org.apache.commons.vfs.FileSystemException;
import org.odftoolkit.odfdom.doc.OdfDocument;
import org.pentaho.di.core.Const;
import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.core.exception.KettleFileException;
import org.pentaho.di.core.row.ValueMetaInterface;
import org.pentaho.di.core.vfs.KettleVFS;
import org.pentaho.di.trans.Trans;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.BaseStep;
import org.pentaho.di.trans.step.StepDataInterface;
import org.pentaho.di.trans.step.StepInterface;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

@SuppressWarnings("deprecation")
public class OpenDocumentTextReport extends BaseStep implements StepInterface
{
    /**
     * run passes these two fields to processRow, so they must already be set, as init does, before
     * run starts.
     */
    private OpenDocumentTextReportData data;
    private OpenDocumentTextReportMeta meta;

    public OpenDocumentTextReport(StepMeta stepMeta, StepDataInterface stepDataInterface, int copyNr,
            TransMeta transMeta, Trans trans)
    {
        super(stepMeta, stepDataInterface, copyNr, transMeta, trans);
    }

    /**
     * Handles one row per call. When input is exhausted it signals output done and returns false,
     * otherwise it returns true. Every checked failure is rethrown as a KettleException with an
     * empty message.
     */
    public boolean processRow(StepMetaInterface smi, StepDataInterface sdi) throws KettleException
    {
        Object[] row;

        meta = (OpenDocumentTextReportMeta) smi;
        data = (OpenDocumentTextReportData) sdi;

        row = getRow();
        if (row == null)
        {
            setOutputDone();
            return false;
        }

        if (first)
        {
            first = false;

            // Only on the first row the output metadata is cloned from the input metadata and
            // extended by meta.getFields. Later rows reuse it.
            data.outputRowMeta = getInputRowMeta().clone();
            meta.getFields(data.outputRowMeta, getStepname(), null, null, this);

            logBasic("Initialized successfully");
        }

        // Récupération des paramètres du réceptacle
        int templateFieldPosition  = getInputRowMeta().indexOfValue(meta.getOdtTemplateFieldName());
        // Positions come from the input row metadata on every row but are read through
        // data.outputRowMeta. That works because it starts as a clone of the input metadata, so
        // the indices of input fields match.
        int xmlFieldPosition  = getInputRowMeta().indexOfValue(meta.getXmlDataFieldName());
        int outFieldPosition  = getInputRowMeta().indexOfValue(meta.getOdtOutputFieldName());
        // Both the template and output paths are resolved before any XML is read, so a bad path
        // fails the row early.
        URL odtTemplateFile = this.checkFilename(data.outputRowMeta.getString(row, templateFieldPosition));
        URL odtOutFile = this.checkFilename(data.outputRowMeta.getString(row, outFieldPosition));
        Object model = null;

        try
        {
            // Récupération des données au format XML
            if(meta.getXmlDataIsFile())
            {
                // Le fichier XML doit être un chemin de fichier, local ou distant
                InputSource xmlSource = new InputSource(this.checkFilename(data.outputRowMeta.getString(row, xmlFieldPosition)).openStream());

                // NodeModel.parse wraps the parsed DOM as a FreeMarker model, which becomes the
                // template's data.
                model = NodeModel.parse(xmlSource);
            }
            else
            {
                // Le pointeur du paramètre est une chaîne XML
                InputSource xmlSource = new InputSource(new StringReader(data.outputRowMeta.getString(row, xmlFieldPosition)));

                // In this mode the field value is itself the XML document, read through a
                // StringReader.
                model = NodeModel.parse(xmlSource);
            }
        }
        catch (SAXException e)
        {
            throw new KettleException("",e);
        }
        catch (IOException e)
        {
            throw new KettleException("",e);
        }
        catch (ParserConfigurationException e)
        {
            throw new KettleException("",e);
        }

        logBasic("Writing ODT File " + odtOutFile);

        // A new factory is built and the template is re-read from its URL for every row, so each
        // row can name a different template.
        DocumentTemplateFactory documentTemplateFactory = new DocumentTemplateFactory();

        // Création du template ODT à partir du modèle fourni
        DocumentTemplate odtTemplate = null;
        try
        {
            odtTemplate = documentTemplateFactory.getTemplate(odtTemplateFile.openStream());
        }
        catch (IOException e)
        {
            throw new KettleException("",e);
        }

        // Création du fichier ODT de sortie
        try
        {
            // URLConnection.getOutputStream throws for schemes that do not support output, and
            // that surfaces through the IOException handler below.
            odtTemplate.createDocument(model, odtOutFile.openConnection().getOutputStream());

            //Renseignement des métadonnées du fichier généré
            if( ! meta.getMetadata().isEmpty())
            {
                Calendar calendar = GregorianCalendar.getInstance();
                InputStream odtOutStream = odtOutFile.openStream();
                OdfDocument openDoc = OdfDocument.loadDocument(odtOutStream);
                // The input stream is closed once loaded, before the same URL is opened again for
                // saving.
                odtOutStream.close();

                // Keys are metadata property names, and values are the names of input fields that
                // supply them.
                HashMap<String, String> metadata = meta.getMetadata();

                Iterator<String> metadataIt = metadata.keySet().iterator();

                while(metadataIt.hasNext())
                {
                    String key = metadataIt.next();
                    int valuePosition = getInputRowMeta().indexOfValue(metadata.get(key));

                    // Les propriétés prévues par la norme OpenDocument
                    if(key.equalsIgnoreCase("title"))
                    {
                        openDoc.getOfficeMetadata().setTitle(data.outputRowMeta.getString(row, valuePosition));
                    }
                    else if(key.equalsIgnoreCase("subject"))
                    {
                        openDoc.getOfficeMetadata().setSubject(data.outputRowMeta.getString(row, valuePosition));
                    }
                    else if(key.equalsIgnoreCase("keywords"))
                    {
                        // Les mots-clefs sont renseignés au format "mot, mot, mot, ..."
                        String[] keywords = data.outputRowMeta.getString(row, valuePosition).split(",");

                        openDoc.getOfficeMetadata().setKeywords(new ArrayList<String>());

                        for(int i=0; i < keywords.length; i++)
                        {
                            openDoc.getOfficeMetadata().addKeyword(keywords[i].trim());
                        }
                    }
                    else if(key.equalsIgnoreCase("comment"))
                    {
                        openDoc.getOfficeMetadata().setDescription(data.outputRowMeta.getString(row, valuePosition));
                    }
                    else if(key.equalsIgnoreCase("creator"))
                    {
                        // Key "creator" fills the generator property, while "author" below fills
                        // both initial creator and creator.
                        openDoc.getOfficeMetadata().setGenerator(data.outputRowMeta.getString(row, valuePosition));
                    }
                    else if(key.equalsIgnoreCase("author"))
                    {
                        openDoc.getOfficeMetadata().setInitialCreator(data.outputRowMeta.getString(row, valuePosition));
                        openDoc.getOfficeMetadata().setCreator(data.outputRowMeta.getString(row, valuePosition));
                    }
                    else
                    {
                        // Autres propriétés
                        int pdiType = getInputRowMeta().getValueMeta(valuePosition).getType();
                        // On stocke les meta données en fonction de leur type (normé par OpenDocument)
                        if(pdiType==ValueMetaInterface.TYPE_STRING)
                        {
                            openDoc.getOfficeMetadata().setUserDefinedData(key, "string", data.outputRowMeta.getString(row, valuePosition));
                        }
                        else if(pdiType==ValueMetaInterface.TYPE_INTEGER)
                        {
                            // Integer, number and big-number values all use the ODF "float" value
                            // type, written as their toString text.
                            openDoc.getOfficeMetadata().setUserDefinedData(key, "float", data.outputRowMeta.getInteger(row, valuePosition).toString());
                        }
                        else if(pdiType==ValueMetaInterface.TYPE_NUMBER)
                        {
                            openDoc.getOfficeMetadata().setUserDefinedData(key, "float", data.outputRowMeta.getNumber(row, valuePosition).toString());
                        }
                        else if(pdiType==ValueMetaInterface.TYPE_BIGNUMBER)
                        {
                            openDoc.getOfficeMetadata().setUserDefinedData(key, "float", data.outputRowMeta.getBigNumber(row, valuePosition).toString());
                        }
                        else if(pdiType==ValueMetaInterface.TYPE_DATE)
                        {
                            calendar.setTime(data.outputRowMeta.getDate(row, valuePosition));
                            // %<tT reuses the same calendar argument, giving yyyy-MM-dd'T'HH:mm:ss
                            // in local time without a zone.
                            openDoc.getOfficeMetadata().setUserDefinedData(key, "date", String.format("%tFT%<tT", calendar));
                        }
                        else if(pdiType==ValueMetaInterface.TYPE_BOOLEAN)
                        {
                            openDoc.getOfficeMetadata().setUserDefinedData(key, "boolean", data.outputRowMeta.getBoolean(row, valuePosition).toString());
                        }
                    }

                    // This runs inside the loop, so the date and creation date are reset to the
                    // current time after each mapping and the last iteration's time is kept.
                    // Resetting the calendar also overwrites any value the date branch put there.
                    calendar.setTime(new Date());
                    openDoc.getOfficeMetadata().setDcdate(calendar);
                    openDoc.getOfficeMetadata().setCreationDate(calendar);
                }

                // Saving overwrites the rendered output through a new connection to the same URL.
                openDoc.save(odtOutFile.openConnection().getOutputStream());
                openDoc.close();
            }
        }
        catch(FileNotFoundException e)
        {
            throw new KettleException("",e);
        }
        catch(IOException e)
        {
            throw new KettleException("",e);
        }
        catch (DocumentTemplateException e)
        {
            throw new KettleException("",e);
        }
        catch (Exception e)
        {
            // Catches anything the earlier handlers miss, including runtime exceptions from
            // ODFDOM, and wraps it the same way.
            throw new KettleException("",e);
        }

        // Remise du réceptacle dans le flux
        putRow(data.outputRowMeta, row);

        // checkFeedback returns true only at the configured feedback interval, which limits
        // progress logging.
        if (checkFeedback(getLinesRead()))
            logBasic("Linenr " + getLinesRead());

        return true;
    }

    /**
     * init caches the cast meta and data so that run can use them.
     */
    public boolean init(StepMetaInterface smi, StepDataInterface sdi)
    {
        meta = (OpenDocumentTextReportMeta) smi;
        data = (OpenDocumentTextReportData) sdi;
        return super.init(smi, sdi);
    }

    public void dispose(StepMetaInterface smi, StepDataInterface sdi)
    {
        meta = (OpenDocumentTextReportMeta) smi;
        data = (OpenDocumentTextReportData) sdi;

        super.dispose(smi, sdi);
    }

    /**
     * processRow is evaluated before isStopped, so a row already fetched is fully processed before
     * a stop request ends the loop. Any exception logs the stack trace, sets one error and stops
     * the whole transformation. finally always disposes and marks the step stopped.
     */
    public void run()
    {
        logBasic("Starting to run...");
        try
        {
            while (processRow(meta, data) && !isStopped());
        }
        catch (Exception e)
        {
            logError("Unexpected error : " + e.toString());
            logError(Const.getStackTracker(e));
            setErrors(1);
            stopAll();
        }
        finally
        {
            dispose(meta, data);
            logBasic("Finished, processing " + getLinesRead() + " rows");
            markStop();
        }
    }
    
    /**
     * Accepts any path KettleVFS can resolve, local or remote, and returns its URL. Both
     * resolution failures are wrapped in a KettleException with an empty message.
     */
    private URL checkFilename(String filename) throws KettleException
    {
      try
      {
        return KettleVFS.getFileObject(filename).getURL();
      }
      catch (KettleFileException e)
      {
        throw new KettleException("",e);
      }
      catch (FileSystemException e)
      {
          throw new KettleException("",e);
      }
    }
}
