/*
 * Reads field records of epa_areafield for one registered area: its system-preset fields, all of
 * its fields ordered by index with a fixed column set, or a single field by primary key, all
 * through one helper bound to that entity.
 */
package kd.opmc.epa.business.domain.assessrule.entityservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 区域字段（epa_areafield，区域注册下的字段）实体服务
 */
public class AreaFieldEntityService {

    /** 区域字段 */
    public static final String ENTITY_AREA_FIELD = "epa_areafield";

    private final HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(ENTITY_AREA_FIELD);

    /**
     * 区域的系统预设字段
     */
    public DynamicObject[] querySysPresetFieldsByAreaId(Long areaRegId) {
        QFilter filter = new QFilter("areareg", "=", areaRegId);
        // The two conditions are joined with and, so only rows of this area that are also flagged
        // as preset come back, loaded as full objects.
        filter.and(new QFilter("issyspreset", "=", Boolean.TRUE));
        return this.serviceHelper.loadDynamicObjectArray(new QFilter[] {filter});
    }

    /**
     * 区域的全部字段，按 index 排序
     */
    public DynamicObject[] queryFieldsByAreaId(Long areaRegId) {
        // Only the six listed properties are filled on the returned objects; a caller needing any
        // other property has to load the field through queryOne.
        return this.serviceHelper.query("id,number,name,index,areareg,issyspreset",
                new QFilter[] {new QFilter("areareg", "=", areaRegId)}, "index asc");
    }

    public DynamicObject queryOne(long areaFieldId) {
        return this.serviceHelper.loadSingle(areaFieldId);
    }
}
