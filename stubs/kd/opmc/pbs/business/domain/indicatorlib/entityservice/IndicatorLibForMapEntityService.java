// Stand-in for the performance base services' map from indicator library fields to area form fields.
package kd.opmc.pbs.business.domain.indicatorlib.entityservice;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Rows of pbs_indicatorlibformap {indicatorlib, genarea, entryentity [indfield, formfield]} say which
 * indicator property fills which form field of an area when an indicator is taken from a library.
 */
public class IndicatorLibForMapEntityService extends HRBaseServiceHelper {
    public IndicatorLibForMapEntityService() {
        super("pbs_indicatorlibformap");
    }

    /** Form field key by indicator property, for the library and area. */
    public Map<String, String> getFieldMap(Long indicatorLibId, Long genAreaId) {
        Map<String, String> map = new LinkedHashMap<>();
        QFilter filter = new QFilter("indicatorlib", "=", indicatorLibId).and("genarea", "=", genAreaId);
        for (DynamicObject row : this.query("entryentity", new QFilter[]{filter})) {
            for (DynamicObject field : row.getDynamicObjectCollection("entryentity")) {
                map.put(field.getString("indfield"), field.getString("formfield"));
            }
        }
        return map;
    }
}
