// Stand-in for the platform's description of a report column (the report plug-in passes the list on unchanged).
package kd.bos.entity.report;

public abstract class AbstractReportColumn {
}
