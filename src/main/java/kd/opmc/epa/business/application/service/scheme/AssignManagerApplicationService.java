/*
 * Finds the manager setting a user has in an assessment scheme.
 */
package kd.opmc.epa.business.application.service.scheme;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 考核方案管理员（epa_assignmanager）应用服务：方案（scheme）指定的管理员（user），
 * 不校验考核组（isgroupcheck）或只管理所选考核组（assessgroup）
 */
public class AssignManagerApplicationService {

    /** 方案管理员 */
    private static final String ENTITY_ASSIGN_MANAGER = "epa_assignmanager";

    private final HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(ENTITY_ASSIGN_MANAGER);

    /**
     * 用户在考核方案中的管理员设置，没有时为 null
     */
    public DynamicObject queryBySchmeIdAndUserId(Long schemeId, long userId) {
        // Both conditions must hold. With several matches the first one is returned, and with none
        // the result is null.
        DynamicObject[] managers = this.serviceHelper.loadDynamicObjectArray(new QFilter[]{
                new QFilter("scheme", "=", schemeId), new QFilter("user", "=", userId)});
        return managers.length == 0 ? null : managers[0];
    }
}
