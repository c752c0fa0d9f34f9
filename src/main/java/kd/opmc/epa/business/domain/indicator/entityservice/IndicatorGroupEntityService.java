/*
 * Loads, queries and saves indicator groups through one HR service helper that is bound to the
 * group entity. It also maps an area registration id to the entity that holds that area's group
 * instances. Lookups by id and filtered queries replace each group's activity reference with the
 * fully loaded activity record, so callers can read activity fields directly. Lookups by area
 * instance skip that step. An id given as text is accepted only when it is all digits.
 */
package kd.opmc.epa.business.domain.indicator.entityservice;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.common.constants.AssessRuleConstants;

/**
 * 指标分组（epa_indicatorgroup）实体服务：activity 考核活动，indareaconfentry[area 考核区域、areainstance
 * 分组的区域实例 id、areaconf 区域配置 id]，indicatorguide[locale、indguide] 指标填写指引
 */
public class IndicatorGroupEntityService {

    public static final String ENTITY_INDICATOR_GROUP = "epa_indicatorgroup";

    private final HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(ENTITY_INDICATOR_GROUP);

    /**
     * 分组的区域实例实体：常规指标区、加减分区、附件区、自定义区；其他区域没有区域实例，为 null
     */
    public static String getAreaInstanceEntity(long areaRegId) {
        // Only these four area ids map to an entity. Any other id, including 0, falls through to
        // null, so callers must handle a null result.
        if (AssessRuleConstants.NORM_INDCTR_AREA_PK == areaRegId) {
            return "epa_genareainstance";
        } else if (AssessRuleConstants.PLUS_MINUS_AREA_PK == areaRegId) {
            return "epa_addsubareains";
        } else if (AssessRuleConstants.ATTACH_AREA_PK == areaRegId) {
            return "epa_attachareains";
        } else if (AssessRuleConstants.CUSTOM_AREA_PK == areaRegId) {
            return "epa_customareag";
        }
        return null;
    }

    /**
     * 按 id 查询指标分组（id 可为数字或数字文本），不存在时为 null
     */
    public DynamicObject queryOne(Object groupId) {
        // toId turns null, blank or non-digit text into 0; for example "12a" gives 0 and " 42 "
        // gives 42. An id of 0 returns null without a database call.
        long id = toId(groupId);
        return id == 0L ? null : this.fillActivity(this.serviceHelper.loadSingle(id));
    }

    /**
     * 查询指标分组，考核活动带出活动的数据（可按 activity.xxx 读取）
     */
    public DynamicObject[] query(String selectProperties, QFilter[] filters) {
        DynamicObject[] groups = this.serviceHelper.query(selectProperties, filters);
        // fillActivity changes each array element in place, so the returned array holds the
        // enriched groups.
        Arrays.stream(groups).forEach(this::fillActivity);
        return groups;
    }

    /**
     * 引用了该区域实例的指标分组
     */
    public DynamicObject[] queryByAreaInstanceId(long areaInstanceId) {
        // Matches any group that has an area config entry row whose areainstance equals the id.
        // The activity is not filled here.
        return this.serviceHelper.loadDynamicObjectArray(
                new QFilter[]{new QFilter("indareaconfentry.areainstance", "=", areaInstanceId)});
    }

    /**
     * 引用了该区域实例的指标分组的考核活动 id，找不到时为 0
     */
    public Long getActivityIdByAreainstanceId(Long areaInstanceId) {
        if (areaInstanceId == null) {
            return 0L;
        }
        DynamicObject[] groups = this.queryByAreaInstanceId(areaInstanceId);
        // When several groups reference the same instance, the first one returned decides the
        // activity.
        return groups.length == 0 ? 0L : groups[0].getLong("activity.id");
    }

    public void save(DynamicObject group) {
        this.serviceHelper.saveOne(group);
    }

    private DynamicObject fillActivity(DynamicObject group) {
        // Groups without an activity (id 0) are returned unchanged. If the activity id points to
        // no record, the original reference stays in place.
        if (group != null && group.getLong("activity.id") != 0L) {
            // Each group costs one extra load, so query cost grows with the number of groups.
            DynamicObject activity = new HRBaseServiceHelper("epa_activity").loadSingle(group.getLong("activity.id"));
            if (activity != null) {
                group.set("activity", activity);
            }
        }
        return group;
    }

    private static long toId(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        String text = value == null ? "" : String.valueOf(value).trim();
        // Negative numbers and signed text fail the digit check and become 0. A digit string too
        // long for a long makes parseLong throw NumberFormatException.
        return text.isEmpty() || !text.chars().allMatch(Character::isDigit) ? 0L : Long.parseLong(text);
    }
}
