// Stand-in for the performance base services' store access to the indicators of the indicator library.
package kd.opmc.pbs.business.domain.indicatorlib.entityservice;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/** Reads and writes pbs_indicator rows (each names its library in "indicatorlib"). */
public class IndicatorEntityService extends HRBaseServiceHelper {
    public IndicatorEntityService() {
        super("pbs_indicator");
    }

    /** The indicators with those ids, by id. */
    public Map<Long, DynamicObject> queryByIds(List<Long> ids) {
        Map<Long, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject row : this.query("id", new QFilter[]{new QFilter("id", "in", ids)})) {
            map.put(row.getLong("id"), row);
        }
        return map;
    }
}
