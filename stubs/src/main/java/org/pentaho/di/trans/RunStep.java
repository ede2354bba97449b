package org.pentaho.di.trans;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.pentaho.di.core.Counter;
import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.core.row.RowMeta;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.core.row.ValueMeta;
import org.pentaho.di.core.row.ValueMetaInterface;
import org.pentaho.di.core.xml.XMLHandler;
import org.pentaho.di.trans.step.BaseStep;
import org.pentaho.di.trans.step.StepDataInterface;
import org.pentaho.di.trans.step.StepInterface;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Stand-in for PDI's host: runs or edits the step of a transformation file.
 * <pre>
 * run  &lt;transformation.xml&gt; &lt;rows.tsv&gt;   prints the output rows, then the error count
 * edit &lt;transformation.xml&gt;              opens the step's dialog, prints its settings on OK
 * </pre>
 */
public class RunStep {

	public static void main(String[] args) throws Exception {
		Element transformation = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(args[1])).getDocumentElement();
		TransMeta transMeta = new TransMeta();
		for (Node connection : XMLHandler.getNodes(transformation, "connection")) {
			transMeta.getDatabases().add(new DatabaseMeta(XMLHandler.getTagValue(connection, "name"), XMLHandler.getTagValue(connection, "type"),
					XMLHandler.getTagValue(connection, "server"), XMLHandler.getTagValue(connection, "database"),
					XMLHandler.getTagValue(connection, "port"), XMLHandler.getTagValue(connection, "username"),
					XMLHandler.getTagValue(connection, "password")));
		}
		// Only the first step element is loaded, while PDI runs every step of the transformation,
		// linked by its hops.
		Node step = XMLHandler.getNodes(transformation, "step").get(0);
		String stepName = XMLHandler.getTagValue(step, "name");
		StepMetaInterface meta = loadMeta(XMLHandler.getTagValue(step, "type"));
		meta.setDefault();
		meta.loadXML(step, transMeta.getDatabases(), new HashMap<String, Counter>());

		if (args[0].equals("edit")) {
			if (meta.getDialog(new Shell(new Display()), meta, transMeta, stepName).open() == null) {
				System.exit(1);
			}
			System.out.print(meta.getXML());
			return;
		}

		List<String> lines = Files.readAllLines(new File(args[2]).toPath());
		RowMetaInterface rowMeta = new RowMeta();
		for (String name : lines.get(0).split("\t")) {
			// Every input field is typed as a string, and an empty cell becomes null.
			rowMeta.addValueMeta(new ValueMeta(name, ValueMetaInterface.TYPE_STRING));
		}
		List<Object[]> rows = new ArrayList<Object[]>();
		for (String line : lines.subList(1, lines.size())) {
			Object[] row = line.split("\t", -1);
			for (int i = 0; i < row.length; i++) {
				row[i] = row[i].equals("") ? null : row[i];
			}
			rows.add(row);
		}
		BaseStep baseStep = runStep(meta, transMeta, stepName, rowMeta, rows);
		for (Object[] row : baseStep.getOutputRows()) {
			StringBuilder line = new StringBuilder();
			for (int i = 0; i < row.length; i++) {
				line.append(i > 0 ? "\t" : "").append(row[i] == null ? "" : row[i]);
			}
			System.out.println(line);
		}
		System.out.println("errors: " + baseStep.getErrors());
		System.exit(baseStep.getErrors() > 0 ? 1 : 0);
	}

	/** The Meta class named by the plugin.xml on the classpath whose id is the step type. */
	private static StepMetaInterface loadMeta(String type) throws Exception {
		ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
		Enumeration<URL> plugins = classLoader.getResources("plugin.xml");
		while (plugins.hasMoreElements()) {
			try (InputStream in = plugins.nextElement().openStream()) {
				Element plugin = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
				if (plugin.getAttribute("id").equals(type)) {
					return (StepMetaInterface) classLoader.loadClass(plugin.getAttribute("classname")).getDeclaredConstructor().newInstance();
				}
			}
		}
		throw new IllegalArgumentException("No plugin.xml with id " + type);
	}

	/** Creates the step from its settings, feeds it the rows and runs it to the end. */
	public static BaseStep runStep(StepMetaInterface meta, TransMeta transMeta, String stepName, RowMetaInterface rowMeta, List<Object[]> rows) {
		StepDataInterface data = meta.getStepData();
		StepInterface step = meta.getStep(new StepMeta(stepName), data, 0, transMeta, new Trans());
		// The result of init is ignored, so a step that fails to initialise still runs, while PDI
		// stops the transformation.
		step.init(meta, data);
		((BaseStep) step).addInputRows(rowMeta, rows);
		// The step runs in the calling thread, while PDI runs each step copy in a thread of its
		// own.
		step.run();
		return (BaseStep) step;
	}
}
