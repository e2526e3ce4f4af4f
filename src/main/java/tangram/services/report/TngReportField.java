/*
 * Mutable slot for one report field: setValue stores each record's value, and className decides
 * how a null value is returned by the data source.
 */
package tangram.services.report;

public class TngReportField {
	public final String name;
	public final String className;
	public Object value;

	public TngReportField(String name, String className) {
		this.name = name;
		this.className = className;
		value = null;
	}

	public void setValue(Object value) throws Exception {
		this.value = value;
	}
}
