/*
 * Reads assessment schemes, either whole, by chosen properties or by id list. It can also make a
 * blank entry row, so callers can build period or other entries with the scheme's structure.
 */
package kd.opmc.epa.business.application.service.scheme;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 考核方案（epa_scheme）应用服务：考核周期（cycletype）、期间配置分录（periodconfentity）、汇总规则等
 */
public class AssessSchemeApplicationService {

    /** 考核方案 */
    private static final String ENTITY_SCHEME = "epa_scheme";

    private final HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(ENTITY_SCHEME);

    public DynamicObject queryOneById(Long schemeId) {
        // A null id returns null without querying.
        return schemeId == null ? null : this.serviceHelper.loadSingle(schemeId);
    }

    public DynamicObject queryOne(String selectProperties, Long schemeId) {
        return this.serviceHelper.queryOne(selectProperties, schemeId);
    }

    /**
     * 考核方案的考核周期信息
     */
    public DynamicObject queryCycleInfoById(Long schemeId) {
        // Only the cycle fields and the period configuration entries are read, not the whole
        // scheme.
        return this.serviceHelper.queryOne("id,cycletype,startyear,endyear,periodconfentity", schemeId);
    }

    public DynamicObject[] queryListBySchemeId(Long schemeId) {
        // The filter is on the primary key, so the array holds at most one scheme.
        return this.serviceHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "=", schemeId)});
    }

    public DynamicObject[] getSchemeArrBySchemeIdList(List<Long> schemeIds) {
        // Ids that match no scheme produce no element.
        return this.serviceHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", schemeIds)});
    }

    /**
     * 考核方案某分录的一个空行
     */
    public DynamicObject generateEmptyEntryDynamicObject(String entryName) {
        // The row is added to the entry of a fresh, unsaved scheme, so it is not attached to any
        // stored scheme.
        return this.serviceHelper.generateEmptyDynamicObject().getDynamicObjectCollection(entryName).addNew();
    }
}
