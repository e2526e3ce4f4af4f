/*
 * Feeds record maps to JasperReports one row at a time: next advances a cursor and copies the
 * current record into the shared TngReportField slots that getFieldValue reads. Exceptions thrown
 * while advancing are stored rather than thrown, for TngReportBase.fill to rethrow.
 */
package tangram.services.report;

import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRField;

public class TngReportDataSourceMap implements JRDataSource {
	private final Map<String, TngReportField> fields;
	private final List<? extends Map<String, Object>> records;
	/**
	 * Starts at -1 so the first next lands on index 0.
	 */
	private int recordNumber = -1;
	private Exception nextException;

	public TngReportDataSourceMap(List<? extends Map<String, Object>> records, Map<String, TngReportField> fields) {
		this.records = records;
		this.fields = fields;
	}

	public boolean nextWithExceptionAndProgress() throws Exception {
		recordNumber++;
		if (recordNumber >= records.size()) {
			return false;
		}
		setRecordToFields();
		return true;
	}

	private void setRecordToFields() throws Exception {
		Map<String, Object> record = records.get(recordNumber);
		// Only keys that name a report field are copied; when a key is absent from a record, its
		// slot keeps the previous record's value.
		for (Map.Entry<String, Object> e : record.entrySet()) {
			TngReportField bind = fields.get(e.getKey());
			if (bind != null) {
				bind.setValue(e.getValue());
			}
		}
	}

	public Exception getNextException() {
		return nextException;
	}

	@Override
	public boolean next() {
		try {
			return nextWithExceptionAndProgress();
		} catch (Exception e) {
			// Returning false ends the fill as if the data ran out; the kept exception lets the
			// caller tell the two apart.
			nextException = e;
			return false;
		}
	}

	@Override
	public Object getFieldValue(JRField jrField) {
		TngReportField bind = fields.get(jrField.getName());
		if (bind == null) {
			return null;
		}

		// null v textovom poli sa vracia ako prazdny retazec
		if (bind.value == null && bind.className.equals("java.lang.String")) {
			return "";
		}
		return bind.value;
	}
}
