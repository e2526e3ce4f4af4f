/*
 * Input for TngReportBase: template path, language, report parameters and one map per data record.
 */
package tangram.services.report;

import java.util.List;
import java.util.Map;

public final class TngReportData {
	public String fileXjrxml;
	public String lang;
	public Map<String, Object> params;
	public List<Map<String, Object>> records;
}
