// Stand-in for the HR layer's SQL helper: runs the given SQL as written, parameters bound, on the stand-in SQL database.
package kd.hr.hbp.common.util;

import kd.bos.algo.DataSet;
import kd.bos.db.DBRoute;
import kd.bos.standin.Sql;

public class HRDBUtil {

    /** Every route leads to the one in-memory database; the algo key only names the query. */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return Sql.query(sql, params);
    }
}
