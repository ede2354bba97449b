package org.pentaho.di.core.row;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Stand-in for PDI's API: a row layout. Values are held as the Java type of their field; an
 * index outside the row (a field that is not there) reads as null.
 */
public class RowMeta implements RowMetaInterface {

	private List<ValueMetaInterface> valueMetas = new ArrayList<ValueMetaInterface>();

	public RowMetaInterface clone() {
		RowMeta rowMeta = new RowMeta();
		rowMeta.valueMetas.addAll(valueMetas);
		return rowMeta;
	}

	public void addValueMeta(ValueMetaInterface valueMeta) {
		valueMetas.add(valueMeta);
	}

	public int indexOfValue(String name) {
		for (int i = 0; i < valueMetas.size(); i++) {
			if (valueMetas.get(i).getName().equalsIgnoreCase(name)) {
				return i;
			}
		}
		return -1;
	}

	public ValueMetaInterface getValueMeta(int index) {
		return valueMetas.get(index);
	}

	private Object get(Object[] row, int index) {
		return index < 0 || index >= row.length ? null : row[index];
	}

	public String getString(Object[] row, int index) {
		Object value = get(row, index);
		return value == null ? null : value.toString();
	}

	public Long getInteger(Object[] row, int index) {
		return (Long) get(row, index);
	}

	public Double getNumber(Object[] row, int index) {
		return (Double) get(row, index);
	}

	public BigDecimal getBigNumber(Object[] row, int index) {
		return (BigDecimal) get(row, index);
	}

	public Date getDate(Object[] row, int index) {
		return (Date) get(row, index);
	}

	public Boolean getBoolean(Object[] row, int index) {
		return (Boolean) get(row, index);
	}
}
