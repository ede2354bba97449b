/*
 * Converts the ODT document named in each incoming row into a PDF file, as a PDI transformation
 * step. For each row, processRow reads the input and output file names from the fields set in the
 * step metadata and cleans them with checkFilename. It renders the ODT to an in-memory PDF through
 * the XDocReport ODFDOM converter, then writes that PDF to the output path through a stamper that
 * can copy the document metadata. The row itself is passed on with its values unchanged. The
 * output layout and conversion options are built on the first row and reused for all later rows.
 */
package com.lansavex.pdi.plugin.converter;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;

import fr.opensagres.xdocreport.converter.ConverterRegistry;
import fr.opensagres.xdocreport.converter.ConverterTypeTo;
import fr.opensagres.xdocreport.converter.ConverterTypeVia;
import fr.opensagres.xdocreport.converter.IConverter;
import fr.opensagres.xdocreport.converter.Options;
import fr.opensagres.xdocreport.core.document.DocumentKind;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.odftoolkit.odfdom.doc.OdfTextDocument;
import org.odftoolkit.odfdom.incubator.meta.OdfOfficeMeta;
import org.pentaho.di.core.Const;
import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.trans.Trans;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.BaseStep;
import org.pentaho.di.trans.step.StepDataInterface;
import org.pentaho.di.trans.step.StepInterface;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;

public class OdtToPdfConverter extends BaseStep implements StepInterface 
{
  
  /** Metadata of step. */
  private OdtToPdfConverterMeta meta;
  /** Data of step. */
  private OdtToPdfConverterData data;
  /** Conversion options. */
  private Options options;
  
  /**
   * Default PDI constructor.
   */
  public OdtToPdfConverter(StepMeta stepMeta, StepDataInterface stepDataInterface, int copyNr, TransMeta transMeta, Trans trans)
  {
    super(stepMeta, stepDataInterface, copyNr, transMeta, trans);
  }

	/**
   * Process row
   */
	public boolean processRow(StepMetaInterface smi, StepDataInterface sdi) throws KettleException 
	{
	  meta = (OdtToPdfConverterMeta)smi;
    data = (OdtToPdfConverterData)sdi;
    
    // Process incoming row
    Object[] r = getRow(); // get row, set busy!
    // A null row means no more input will arrive; setOutputDone tells the steps downstream, and
    // returning false ends the loop in run.
    if (r == null) {
      // no more input to be expected...
      setOutputDone();
      return false;
    }
    
    // Do this when the first row is processed
    if(first)
    {
      // Runs once per step copy. The output layout is cloned from the input layout, and the
      // ODT-to-PDF-via-ODFDOM options are kept in a field for later rows.
      first = false;

      // clone the input row structure and place it in our data object 
      data.outputRowMeta = getInputRowMeta().clone();
      // use meta.getFields() to change it, so it reflects the output row structure
      meta.getFields(data.outputRowMeta, getStepname(), null, null, this);
      
      // we do this once per thread
      options = Options.getFrom(DocumentKind.ODT).to(ConverterTypeTo.PDF).via(ConverterTypeVia.ODFDOM);

      logBasic("Initialized successfully");
    }
    
    // Do when each row is processed
    logBasic("Pdf conversion...");
    // Get inputFileName
    int inputFileFieldPosition = getInputRowMeta().indexOfValue(meta.getInputFileFieldName());
    // Field positions are looked up by name on every row; indexOfValue gives -1 when the
    // configured field is not in the input.
    String inputFileName = data.outputRowMeta.getString(r, inputFileFieldPosition);
    
    // Get outputFileName
    int outputFileFieldPosition = getInputRowMeta().indexOfValue(meta.getOutputFileFieldName());
    String outputFileName = data.outputRowMeta.getString(r, outputFileFieldPosition);
    
    try
    {
      // 1) ODT loading
      File odtFile = new File(checkFilename(inputFileName));
      // The file is opened twice: this stream feeds the converter, while the loaded
      // OdfTextDocument is used only to read metadata.
      InputStream in = new FileInputStream(odtFile);
      OdfTextDocument odtDocument = OdfTextDocument.loadDocument(odtFile);
      
      // 2) Converter instanciation
      ByteArrayOutputStream os = new ByteArrayOutputStream();
      // The registry picks the converter that matches the source kind, target format and rendering
      // path in the options.
      IConverter converter =  ConverterRegistry.getRegistry().getConverter(options);
      
      // 3) Document conversion
      converter.convert(in, os, options);
      
      // 4) Maybe we can handle metadata.
      PdfReader pdfReader = new PdfReader(os.toByteArray());
      // The converter writes to memory so PdfReader can read the PDF back. The stamper then writes
      // the final file, even when metadata is off.
      PdfStamper pdfStamper = new PdfStamper(pdfReader, new FileOutputStream(checkFilename(outputFileName)));
      if (meta.isWithMetadata()) 
      {
        OdfOfficeMeta odfMeta = odtDocument.getOfficeMetadata();
        HashMap<String, String> pdfMeta = new HashMap<String, String>();
        if (odfMeta.getTitle() != null) { pdfMeta.put("Title", odfMeta.getTitle()); }
        if (odfMeta.getSubject() != null) { pdfMeta.put("Subject", odfMeta.getSubject()); }
        // The initial creator maps to the PDF Author key and the generator maps to Creator; null
        // values are skipped.
        if (odfMeta.getInitialCreator() != null) { pdfMeta.put("Author", odfMeta.getInitialCreator()); }
        if (odfMeta.getGenerator() != null) { pdfMeta.put("Creator", odfMeta.getGenerator()); }
        // Keywords are joined with single spaces, so ["sales", "north"] becomes "sales north".
        if (odfMeta.getKeywords() != null) { pdfMeta.put("Keywords", implode(" ", odfMeta.getKeywords())); }
        
        // User-defined metadata.
        if (odfMeta.getUserDefinedDataNames() != null)
        {
          if (odfMeta.getUserDefinedDataNames().size() > 0)
          {
            Iterator<String> userMetaIt = odfMeta.getUserDefinedDataNames().iterator();
            while (userMetaIt.hasNext()) 
            {
              String metaKey = userMetaIt.next();
              // User-defined entries are added after the standard ones, so a user field named
              // Title replaces the document title.
              pdfMeta.put(metaKey, odfMeta.getUserDefinedDataValue(metaKey));
            }
          }
        }
        pdfStamper.setMoreInfo(pdfMeta); 
      }
      // Cleanup
      pdfStamper.close();
      // The stamper has now been closed and the output written, so the reader and both input
      // handles are released.
      pdfReader.close();
      os.close();
      in.close();
      odtDocument.close();
    }
    catch(IOException e) { throw new KettleException(e); }
    catch(Exception e) { throw new KettleException(e); }
    
    // Indicate that a row has been written
    putRow(data.outputRowMeta, r); 

    // Show some feedback
    if (checkFeedback(getLinesRead())) 
    {
      logBasic("Linenr "+getLinesRead()); // Some basic logging
    }

    return true;
  }
	
	public String getExtension(String fileName) 
	{
    // lastIndexOf gives -1 when there is no dot, so "report.final.odt" gives "odt" but "README"
    // gives "README".
    int dot = fileName.lastIndexOf(".");
    return fileName.substring(dot+1);
  }
	
  /** 
   * Initialize step 
   */
  @Override
  public boolean init(StepMetaInterface smi, StepDataInterface sdi)
  {
    // The framework's meta and data objects are cast once here so that run can pass them to
    // processRow.
    meta = (OdtToPdfConverterMeta)smi;
    data = (OdtToPdfConverterData)sdi;
    return super.init(smi, sdi);
  }

  /**
   * Cleanup
   */
  @Override
  public void dispose(StepMetaInterface smi, StepDataInterface sdi)
  {
    meta = (OdtToPdfConverterMeta)smi;
    data = (OdtToPdfConverterData)sdi;
    super.dispose(smi, sdi);
  }

  /**
   * Run is were the action happens!
   */
  public void run()
  {
    logBasic("Starting to run...");
    // processRow is called until it reports no more rows or the step is stopped. Any exception
    // records one error and stops the whole transformation.
    try 
    {
      while (processRow(meta, data) && !isStopped());
    }
    catch(Exception e)
    {
      logError("Unexpected error : "+e.toString());
      logError(Const.getStackTracker(e));
      setErrors(1);
      stopAll();
    }
    finally
    {
      // dispose and markStop run whether the loop ended normally or by an exception.
      dispose(meta, data);
      logBasic("Finished, processing "+getLinesRead()+" rows");
      markStop();
    }
  }
  
  private String checkFilename(String filename)
  {
    try
    {
      // The name is URL-decoded as UTF-8, turning "%20" and "+" into spaces, so "my%20doc.odt"
      // becomes "my doc.odt". Any "file:\" text is then removed from the path.
      return new File(URLDecoder.decode(filename, "UTF-8")).getPath().replace("file:\\", "");
    }
    catch (UnsupportedEncodingException e)
    {
      e.printStackTrace();
    }
    return null;
  }
  
  public static String implode(String delimiter, List<String> strings)
  {
    // Puts the delimiter only between elements, so ["a", "b", "c"] with " " gives "a b c", and an
    // empty list gives "".
    StringBuffer stringBuffer = new StringBuffer();
    Iterator<String> stringIt = strings.iterator();
    while(stringIt.hasNext())
    {
      stringBuffer.append(stringIt.next());
      if(stringIt.hasNext())
        stringBuffer.append(delimiter);
    }
    return stringBuffer.toString();
  }
}
