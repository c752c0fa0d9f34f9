// Stand-in for the HR export event after the rows are loaded: per batch, entity number to rows by primary key.
package kd.hr.expt.common.plugin;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class AfterQueryDataEventArgs {

    private final List<Map<String, Map<Object, DynamicObject>>> queryDataList;

    public AfterQueryDataEventArgs(List<Map<String, Map<Object, DynamicObject>>> queryDataList) {
        this.queryDataList = queryDataList;
    }

    public List<Map<String, Map<Object, DynamicObject>>> getQueryDataList() {
        return queryDataList;
    }
}
