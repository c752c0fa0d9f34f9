// Stand-in for the platform's report data plug-in base: the report engine asks it for the columns and the rows of a query.
package kd.bos.entity.report;

import java.util.List;

import kd.bos.algo.DataSet;

public abstract class AbstractReportListDataPlugin {
    /** The report's columns; the base keeps those the form declares. */
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        return columns;
    }

    /** The rows of the report for the query. */
    public abstract DataSet query(ReportQueryParam queryParam, Object selectedObj) throws Throwable;
}
