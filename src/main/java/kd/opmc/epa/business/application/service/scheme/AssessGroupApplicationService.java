/*
 * Reads, counts and deletes assessment groups, which belong to an assessment scope through
 * objectscope.
 */
package kd.opmc.epa.business.application.service.scheme;

import java.util.Arrays;
import java.util.Comparator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 考核组（epa_assessgroup）应用服务：考核组属于考核范围（objectscope）
 */
public class AssessGroupApplicationService {

    /** 考核组 */
    private static final String ENTITY_ASSESS_GROUP = "epa_assessgroup";

    private final HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(ENTITY_ASSESS_GROUP);

    public int count(QFilter[] filters) {
        return this.serviceHelper.count(filters);
    }

    public DynamicObject queryById(Long groupId) {
        return this.serviceHelper.loadSingle(groupId);
    }

    /**
     * 考核范围下的考核组；ordered 时按创建先后排（卡片顺序）
     */
    public DynamicObject[] queryListByScopeId(boolean ordered, Long scopeId) {
        // The array comes back in the order the loader returns it unless ordering is requested.
        DynamicObject[] groups = this.serviceHelper.loadDynamicObjectArray(
                new QFilter[]{new QFilter("objectscope", "=", scopeId)});
        if (ordered) {
            // Sorting is by creation time. Groups without a time are put first.
            Arrays.sort(groups, Comparator.comparing(group -> group.getDate("createtime"),
                    Comparator.nullsFirst(Comparator.naturalOrder())));
        }
        return groups;
    }

    public void deleteByScopeId(Long scopeId) {
        // Every group of the scope is removed with one filtered delete.
        this.serviceHelper.deleteByFilter(new QFilter[]{new QFilter("objectscope", "=", scopeId)});
    }
}
