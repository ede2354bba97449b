/*
 * Runs the text report step on a one-paragraph template with a placeholder, and checks the filled
 * documents, the metadata written into them and the storage of the settings. setUp saves the
 * template in a fresh temporary folder and configures three string fields: template, XML data and
 * output path. field appends further columns, run feeds rows through the step, and text reads back
 * the whole text content of a written document.
 */
package com.lansavex.pdi.plugin.trans.opendocument.textreport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Before;
import org.junit.Test;
import org.odftoolkit.odfdom.doc.OdfDocument;
import org.odftoolkit.odfdom.doc.OdfTextDocument;
import org.odftoolkit.odfdom.incubator.meta.OdfOfficeMeta;
import org.pentaho.di.core.row.RowMeta;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.core.row.ValueMeta;
import org.pentaho.di.core.row.ValueMetaInterface;
import org.pentaho.di.repository.Repository;
import org.pentaho.di.trans.RunStep;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.BaseStep;
import org.xml.sax.InputSource;

public class OpenDocumentTextReportTest
{
    private OpenDocumentTextReportMeta meta = new OpenDocumentTextReportMeta();
    private RowMetaInterface rowMeta = new RowMeta();
    private File folder;
    private String template;

    @Before
    public void setUp() throws Exception
    {
        folder = Files.createTempDirectory("report").toFile();
        OdfTextDocument document = OdfTextDocument.newTextDocument();
        // The placeholder path letter.name matches the name element nested in the letter root of
        // the XML data the tests supply.
        document.newParagraph("Dear ${letter.name},");
        template = new File(folder, "template.odt").getPath();
        document.save(template);

        meta.setDefault();
        meta.setOdtTemplateFieldName("template");
        meta.setXmlDataFieldName("xml");
        meta.setOdtOutputFieldName("out");
        field("template", ValueMetaInterface.TYPE_STRING);
        field("xml", ValueMetaInterface.TYPE_STRING);
        field("out", ValueMetaInterface.TYPE_STRING);
    }

    private void field(String name, int type)
    {
        rowMeta.addValueMeta(new ValueMeta(name, type));
    }

    private BaseStep run(Object[]... rows)
    {
        return RunStep.runStep(meta, new TransMeta(), "report", rowMeta, Arrays.asList(rows));
    }

    private String out(String name)
    {
        return new File(folder, name).getPath();
    }

    private static String text(String odt) throws Exception
    {
        // getTextContent joins the text of all content nodes, so for this one-paragraph template
        // it is just the filled paragraph.
        return ((OdfTextDocument) OdfDocument.loadDocument(odt)).getContentRoot().getTextContent();
    }

    @Test
    public void fillsTheTemplateOfEachRowFromFileOrText() throws Exception
    {
        String xml = out("ann.xml");
        Files.write(new File(xml).toPath(), "<letter><name>Ann</name></letter>".getBytes("UTF-8"));
        meta.setXmlDataIsFile(true);
        // Both rows use the same template and data but different output paths, so each row must
        // produce its own file.
        Object[] first = { template, xml, out("a.odt") };
        Object[] second = { template, xml, out("b.odt") };
        BaseStep step = run(first, second);
        assertEquals(0, step.getErrors());
        // The step must forward each input row object itself.
        assertSame(first, step.getOutputRows().get(0));
        assertSame(second, step.getOutputRows().get(1));
        assertEquals("Dear Ann,", text(out("a.odt")));
        assertEquals("Dear Ann,", text(out("b.odt")));

        // The XML may be any location that the file system layer reads, here an entry of a zip file.
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(out("ann.zip")));
        zip.putNextEntry(new ZipEntry("ann.xml"));
        zip.write(Files.readAllBytes(new File(xml).toPath()));
        zip.close();
        // In this location, the part after ! is the path of the entry inside the zip archive.
        assertEquals(0, run(new Object[] { template, "zip:" + out("ann.zip") + "!/ann.xml", out("z.odt") }).getErrors());
        assertEquals("Dear Ann,", text(out("z.odt")));

        // With the flag off, the same field carries the XML text, which is parsed directly from
        // the row.
        meta.setXmlDataIsFile(false);
        assertEquals(0, run(new Object[] { template, "<letter><name>Bob</name></letter>", out("c.odt") }).getErrors());
        assertEquals("Dear Bob,", text(out("c.odt")));
    }

    @Test
    public void writesStandardAndTypedUserMetadata() throws Exception
    {
        // The first six names are standard ODF metadata. The other six have no standard slot and
        // must become user-defined properties typed by their field types.
        String[] names = { "title", "subject", "keywords", "comment", "creator", "author", "Code", "Pages", "Ratio", "Amount", "Due", "Paid" };
        int[] types = { 2, 2, 2, 2, 2, 2, ValueMetaInterface.TYPE_STRING, ValueMetaInterface.TYPE_INTEGER, ValueMetaInterface.TYPE_NUMBER,
                ValueMetaInterface.TYPE_BIGNUMBER, ValueMetaInterface.TYPE_DATE, ValueMetaInterface.TYPE_BOOLEAN };
        for (int i = 0; i < names.length; i++)
        {
            // Name i is bound to a new field f0, f1 and so on, appended after the three base
            // fields, so the row values from the fourth position onward line up with the names in
            // order.
            meta.getMetadata().put(names[i], "f" + i);
            field("f" + i, types[i]);
        }
        Object[] row = { template, "<letter><name>Ann</name></letter>", out("meta.odt"), "Letter", "Greeting", "hello,world", "A note", "Gen",
                "Ann", "X1", 3L, 0.5, new BigDecimal("12.30"), new GregorianCalendar(2024, 2, 1, 10, 0, 0).getTime(), true };
        assertEquals(0, run(row).getErrors());

        OdfOfficeMeta odfMeta = OdfDocument.loadDocument(out("meta.odt")).getOfficeMetadata();
        // Expected mapping: keywords is split at the comma into two keywords, comment becomes the
        // description, creator becomes the generator, and author fills both the initial creator
        // and the creator.
        assertEquals("Letter|Greeting|[hello, world]|A note|Gen|Ann|Ann", odfMeta.getTitle() + "|" + odfMeta.getSubject() + "|"
                + odfMeta.getKeywords() + "|" + odfMeta.getDescription() + "|" + odfMeta.getGenerator() + "|" + odfMeta.getInitialCreator() + "|"
                + odfMeta.getCreator());
        StringBuilder userDefined = new StringBuilder();
        for (String name : new String[] { "Code", "Pages", "Ratio", "Amount", "Due", "Paid" })
        {
            userDefined.append(odfMeta.getUserDefinedDataType(name)).append(':').append(odfMeta.getUserDefinedDataValue(name)).append(' ');
        }
        // Integer, number and big number fields all become float properties, with the big number
        // keeping its scale as 12.30. The date has no zone suffix and shows month 03 because the
        // GregorianCalendar month argument counts from 0.
        assertEquals("string:X1 float:3 float:0.5 float:12.30 date:2024-03-01T10:00:00 boolean:true ", userDefined.toString());
    }

    @Test
    public void metadataListSurvivesXmlAndRepository() throws Exception
    {
        // This name contains an ampersand, so the XML round trip also exercises escaping.
        meta.getMetadata().put("title", "f1");
        meta.getMetadata().put("Due & Paid", "f2");
        OpenDocumentTextReportMeta fromXml = new OpenDocumentTextReportMeta();
        fromXml.loadXML(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(
                new InputSource(new StringReader("<step>" + meta.getXML() + "</step>"))).getDocumentElement(), null, null);
        assertEquals(meta.getMetadata(), fromXml.getMetadata());

        Repository repository = new Repository();
        // readRep must use the same step id that saveRep used in order to find the attributes.
        meta.saveRep(repository, () -> "trans", () -> "step");
        OpenDocumentTextReportMeta fromRepository = new OpenDocumentTextReportMeta();
        fromRepository.readRep(repository, () -> "step", null, null);
        // Comparing the getXML output checks the three field names and the flag, not only the map.
        assertEquals(meta.getXML(), fromRepository.getXML());
        assertEquals(meta.getMetadata(), fromRepository.getMetadata());
    }

    @Test
    public void malformedXmlFailsTheStep()
    {
        // The name element is never closed, so the data cannot be parsed. That must count as one
        // error and produce no output row.
        BaseStep step = run(new Object[] { template, "<letter><name>Ann</letter>", out("bad.odt") });
        assertEquals(1, step.getErrors());
        assertTrue(step.getOutputRows().isEmpty());
    }
}
