package org.pentaho.di.trans.step;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Queue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.core.variables.VariableSpace;
import org.pentaho.di.trans.Trans;
import org.pentaho.di.trans.TransMeta;

/**
 * Stand-in for PDI's API: base of a running step. The host queues the input rows and reads the
 * output rows back; the log goes to stderr.
 */
public class BaseStep implements VariableSpace {

	private static final Pattern VARIABLE = Pattern.compile("\\$\\{([^}]+)\\}");

	protected boolean first = true;

	private StepMeta stepMeta;
	private RowMetaInterface inputRowMeta;
	private Queue<Object[]> inputRows = new LinkedList<Object[]>();
	private List<Object[]> outputRows = new ArrayList<Object[]>();
	private long linesRead;
	private long errors;
	private boolean stopped;

	public BaseStep(StepMeta stepMeta, StepDataInterface stepDataInterface, int copyNr, TransMeta transMeta, Trans trans) {
		this.stepMeta = stepMeta;
	}

	/** Host side: queues input rows that all have the given layout. */
	public void addInputRows(RowMetaInterface rowMeta, List<Object[]> rows) {
		inputRowMeta = rowMeta;
		inputRows.addAll(rows);
	}

	/** Host side: the rows the step has passed on. */
	public List<Object[]> getOutputRows() {
		return outputRows;
	}

	/** The next input row, or null when the input is used up. */
	public Object[] getRow() {
		Object[] row = inputRows.poll();
		if (row != null) {
			linesRead++;
		}
		return row;
	}

	public void putRow(RowMetaInterface rowMeta, Object[] row) {
		outputRows.add(row);
	}

	public RowMetaInterface getInputRowMeta() {
		return inputRowMeta;
	}

	public void setOutputDone() {
	}

	public String getStepname() {
		return stepMeta.getName();
	}

	public void logBasic(String message) {
		System.err.println(getStepname() + " - " + message);
	}

	public void logError(String message) {
		System.err.println(getStepname() + " - ERROR " + message);
	}

	public boolean checkFeedback(long lines) {
		return lines > 0 && lines % 5000 == 0;
	}

	public long getLinesRead() {
		return linesRead;
	}

	public boolean init(StepMetaInterface smi, StepDataInterface sdi) {
		return true;
	}

	public void dispose(StepMetaInterface smi, StepDataInterface sdi) {
	}

	public boolean isStopped() {
		return stopped;
	}

	public void setErrors(long errors) {
		this.errors = errors;
	}

	public long getErrors() {
		return errors;
	}

	public void stopAll() {
		stopped = true;
	}

	public void markStop() {
		stopped = true;
	}

	/** ${NAME} from the system properties, then the environment; an unknown name stays as written. */
	public String environmentSubstitute(String text) {
		return text == null ? null : VARIABLE.matcher(text).replaceAll(m -> Matcher.quoteReplacement(
				System.getProperty(m.group(1), Objects.toString(System.getenv(m.group(1)), m.group()))));
	}
}
