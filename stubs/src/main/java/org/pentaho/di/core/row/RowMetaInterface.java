package org.pentaho.di.core.row;

import java.math.BigDecimal;
import java.util.Date;

/** Stand-in for PDI's API: the layout of a row, and typed access to its values. */
public interface RowMetaInterface {

	RowMetaInterface clone();

	void addValueMeta(ValueMetaInterface valueMeta);

	int indexOfValue(String name);

	ValueMetaInterface getValueMeta(int index);

	String getString(Object[] row, int index);

	Long getInteger(Object[] row, int index);

	Double getNumber(Object[] row, int index);

	BigDecimal getBigNumber(Object[] row, int index);

	Date getDate(Object[] row, int index);

	Boolean getBoolean(Object[] row, int index);
}
