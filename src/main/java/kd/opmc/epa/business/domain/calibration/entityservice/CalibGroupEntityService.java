/*
 * Loads, queries and saves calibration groups of epa_calibgroup, and builds empty entry
 * collections so that a caller can rebuild one of a group's entries before saving.
 */
package kd.opmc.epa.business.domain.calibration.entityservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 校准组（epa_calibgroup）实体服务
 */
public class CalibGroupEntityService {

    /** 校准组 */
    public static final String ENTITY_CALIB_GROUP = "epa_calibgroup";

    private final HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(ENTITY_CALIB_GROUP);

    /**
     * 按 id 查询校准组，不存在时为 null
     */
    public DynamicObject queryOne(Long calibGroupId) {
        // A null id short-circuits to null, so loadSingle is never called with null.
        return calibGroupId == null ? null : this.serviceHelper.loadSingle(calibGroupId);
    }

    public DynamicObject[] query(QFilter[] filters) {
        // Returns full group objects that match all the given filters.
        return this.serviceHelper.query(filters);
    }

    /**
     * 校准组某分录的一个新的空集合（与原分录同一行类型），用于整体替换该分录
     */
    public DynamicObjectCollection generateEmptyEntryCollection(DynamicObject calibGroup, String entryName) {
        // The existing collection supplies only the row type; none of its rows are copied, and the
        // new collection is parented on the same group.
        DynamicObjectCollection entry = calibGroup.getDynamicObjectCollection(entryName);
        return new DynamicObjectCollection(entry.getDynamicObjectType(), calibGroup);
    }

    public void save(DynamicObject[] calibGroups) {
        this.serviceHelper.save(calibGroups);
    }
}
