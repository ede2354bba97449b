/*
 * Runs the ODT to PDF step end to end on a small generated ODT and checks the PDFs it writes.
 * setUp builds that document in a fresh temporary folder, with one paragraph and both standard and
 * user-defined metadata. It then points the step at a row layout of two string fields. Each test
 * feeds rows through run and reads the resulting PDF back with info.
 */
package com.lansavex.pdi.plugin.converter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.odftoolkit.odfdom.doc.OdfTextDocument;
import org.odftoolkit.odfdom.incubator.meta.OdfOfficeMeta;
import org.pentaho.di.core.row.RowMeta;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.core.row.ValueMeta;
import org.pentaho.di.core.row.ValueMetaInterface;
import org.pentaho.di.trans.RunStep;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.BaseStep;

import com.lowagie.text.pdf.PdfReader;

public class OdtToPdfConverterTest
{
  private OdtToPdfConverterMeta meta = new OdtToPdfConverterMeta();
  private RowMetaInterface rowMeta = new RowMeta();
  private File folder;
  private String odt;

  @Before
  public void setUp() throws Exception
  {
    // A new temporary folder per test keeps the output files of one test out of another.
    folder = Files.createTempDirectory("odt").toFile();
    OdfTextDocument document = OdfTextDocument.newTextDocument();
    document.newParagraph("Quarterly report");
    OdfOfficeMeta odfMeta = document.getOfficeMetadata();
    odfMeta.setTitle("Report");
    odfMeta.setSubject("Taxes");
    odfMeta.setInitialCreator("Ann");
    odfMeta.setGenerator("Writer");
    odfMeta.addKeyword("tax");
    odfMeta.addKeyword("2024");
    odfMeta.setUserDefinedData("Project", "string", "Apollo");
    odt = new File(folder, "in.odt").getPath();
    document.save(odt);

    // setDefault leaves metadata copying off, so a test that needs it switches it on itself.
    meta.setDefault();
    meta.setInputFileFieldName("odt");
    meta.setOutputFileFieldName("pdf");
    rowMeta.addValueMeta(new ValueMeta("odt", ValueMetaInterface.TYPE_STRING));
    rowMeta.addValueMeta(new ValueMeta("pdf", ValueMetaInterface.TYPE_STRING));
  }

  /**
   * Runs the step over the given rows, which must follow rowMeta: ODT path first, PDF path second.
   */
  private BaseStep run(Object[]... rows)
  {
    return RunStep.runStep(meta, new TransMeta(), "convert", rowMeta, Arrays.asList(rows));
  }

  private Map<String, String> info(String pdf) throws Exception
  {
    PdfReader reader = new PdfReader(pdf);
    // The one-paragraph document must come out as exactly one page.
    assertEquals(1, reader.getNumberOfPages());
    return reader.getInfo();
  }

  @Test
  public void writesOnePdfPerRowWithTheMetadata() throws Exception
  {
    meta.setWithMetadata(true);
    Object[] first = { odt, new File(folder, "a.pdf").getPath() };
    Object[] second = { odt, new File(folder, "b.pdf").getPath() };
    BaseStep step = run(first, second);
    assertEquals(0, step.getErrors());
    // assertSame requires the step to forward each input row object itself, not a rebuilt copy.
    assertSame(first, step.getOutputRows().get(0));
    assertSame(second, step.getOutputRows().get(1));
    for (Object[] row : step.getOutputRows())
    {
      Map<String, String> info = info((String) row[1]);
      // Expected mapping: the ODT title and subject go to the same PDF keys, the initial creator
      // to Author, and the generator to Creator. The two keywords are joined by a space, and the
      // user-defined property appears under its own name.
      assertEquals("Report|Taxes|Ann|Writer|tax 2024|Apollo", info.get("Title") + "|" + info.get("Subject") + "|" + info.get("Author") + "|"
          + info.get("Creator") + "|" + info.get("Keywords") + "|" + info.get("Project"));
    }
  }

  @Test
  public void withoutMetadataThePdfHasNone() throws Exception
  {
    String pdf = new File(folder, "plain.pdf").getPath();
    assertEquals(0, run(new Object[] { odt, pdf }).getErrors());
    Map<String, String> info = info(pdf);
    for (String key : new String[] { "Title", "Subject", "Author", "Keywords", "Project" })
    {
      // The key is passed as the assertion message, so a failure names the metadata entry that
      // reached the PDF.
      assertNull(key, info.get(key));
    }
  }

  @Test
  public void missingInputFailsTheStep()
  {
    BaseStep step = run(new Object[] { new File(folder, "missing.odt").getPath(), new File(folder, "x.pdf").getPath() });
    // A missing ODT must count as one step error and forward no row.
    assertEquals(1, step.getErrors());
    assertEquals(0, step.getOutputRows().size());
  }
}
