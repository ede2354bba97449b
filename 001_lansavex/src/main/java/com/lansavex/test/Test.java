/*
 * Converts one fixed ODT file into a PDF at a fixed path as a standalone main program, using
 * XDocReport's ODFDOM converter.
 */
package com.lansavex.test;

import fr.opensagres.xdocreport.converter.ConverterRegistry;
import fr.opensagres.xdocreport.converter.ConverterTypeTo;
import fr.opensagres.xdocreport.converter.ConverterTypeVia;
import fr.opensagres.xdocreport.converter.IConverter;
import fr.opensagres.xdocreport.converter.Options;
import fr.opensagres.xdocreport.core.document.DocumentKind;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Test class
 *
 */
public class Test
{

  public static void main(String[] args) throws Exception
  {
    // The options name the source kind, target format and rendering path, and the registry uses
    // them to pick the converter.
    Options options = Options.getFrom(DocumentKind.ODT).to(ConverterTypeTo.PDF).via(ConverterTypeVia.ODFDOM);
    
    // 1) ODT (source)
    InputStream in = new FileInputStream(new File("D:/out__dsd.odt"));
    
    
    // Unlike the PDI step, the converter writes straight to the output file, so no document
    // metadata is copied.
    FileOutputStream os = new FileOutputStream("D:/rtrtrtrtrtrt.pdf");

    // 2) Converter instanciation
    IConverter converter =  ConverterRegistry.getRegistry().getConverter(options); 
    
    // 3) Document conversion
    converter.convert(in, os, options);
    
    os.close();
    in.close();
  }

}
