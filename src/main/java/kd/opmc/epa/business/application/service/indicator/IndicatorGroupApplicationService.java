/*
 * Keeps an indicator group's area instances in step with the evaluation objects that reference the
 * group through indigroup. Each add, edit or delete of a group indicator first updates the group's
 * own area instance, then reaches the copied rows in each referencing object's matching area
 * instance. queryObjAreas finds those object areas, and getCopies picks the copied rows inside
 * each one. Names used to match older preset rows are read before the group instance changes,
 * because later lookups would see the new data. The class also loads assessment forms, filters
 * score option schemes and spreads even weights over group and object indicators.
 */
package kd.opmc.epa.business.application.service.indicator;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DeleteServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.SaveServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.activitymanage.ActivityEvaluationObjectApplicationService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.business.domain.activitymanage.service.ActivityEvaluationObjectDomainService;
import kd.opmc.epa.business.domain.indicator.entityservice.IndicatorGroupEntityService;
import kd.opmc.epa.business.domain.indicator.service.IndicatorObjDomainService;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.enums.activitymanage.IndAreaRegEnum;

/**
 * 指标分组应用服务。分组的区域实例中的指标由引用该分组（epa_actevalobj.indigroup）的评估对象复制到其区域实例
 * （ispreinstall 为是，srcindicator 为分组中的指标 id），分组中指标的增删改同步到这些复制行
 */
public class IndicatorGroupApplicationService {

    /**
     * Total weight that the even-weight methods split across the rows of one area.
     */
    private static final BigDecimal HUNDRED = new BigDecimal(100);

    private final IndicatorGroupEntityService groupEntityService = new IndicatorGroupEntityService();

    private final IndicatorObjDomainService indicatorObjDomainService = new IndicatorObjDomainService();

    private final ActivityEvaluationObjectEntityService evalObjEntityService = new ActivityEvaluationObjectEntityService();

    private final ActivityEvaluationObjectDomainService evalObjDomainService = new ActivityEvaluationObjectDomainService();

    /**
     * 考核活动的考核表（活动未设置时取执行计划的考核表），没有时为 null
     */
    public DynamicObject queryAssessFormByActivityId(long activityId) {
        // Returns null at once when the activity does not exist, so a missing id never reaches the
        // execution plan lookup.
        DynamicObject activity = new HRBaseServiceHelper("epa_activity").loadSingle(activityId);
        if (activity == null) {
            return null;
        }
        long assessFormId = activity.getLong("assessform.id");
        // An id of 0 means the activity has no form of its own. The form id is then taken from the
        // activity's execution plan, and a missing plan also gives 0.
        if (assessFormId == 0L) {
            DynamicObject executeScheme = new HRBaseServiceHelper("epa_executescheme")
                    .loadSingle(activity.getLong("executescheme.id"));
            assessFormId = executeScheme == null ? 0L : executeScheme.getLong("assessform.id");
        }
        return assessFormId == 0L ? null : BusinessDataServiceHelper.loadSingle(assessFormId, "epa_assessform");
    }

    /**
     * 为指标分组新建考核区域的空区域实例，返回其 id；考核区域没有区域实例时为 0
     */
    public Long initIndicatorArea(DynamicObject areaReg, long areaConfId) {
        // Only some area registrations have an instance entity. A null entity means the area keeps
        // no per-group instance, and the caller gets 0 instead of an id.
        String entity = IndicatorGroupEntityService.getAreaInstanceEntity(areaReg.getLong("id"));
        if (entity == null) {
            return 0L;
        }
        DynamicObject areaIns = BusinessDataServiceHelper.newDynamicObject(entity);
        areaIns.set("areareg", areaReg);
        areaIns.set("areaconf", areaConfId);
        // The id is read only after the save, so callers get the stored instance's key.
        SaveServiceHelper.save(new DynamicObject[]{areaIns});
        return areaIns.getLong("id");
    }

    public DynamicObject queryIndicatorGroup(Object indicatorGroupId) {
        return this.groupEntityService.queryOne(indicatorGroupId);
    }

    /**
     * 指标分组（含指标填写指引分录 indicatorguide），不存在时为空分组
     */
    public DynamicObject queryIndicatorGuide(Long indicatorGroupId) {
        DynamicObject group = this.groupEntityService.queryOne(indicatorGroupId);
        // A missing group yields a new, unsaved group object rather than null, so callers can read
        // the guide entries without a null check.
        return group != null ? group
                : BusinessDataServiceHelper.newDynamicObject(IndicatorGroupEntityService.ENTITY_INDICATOR_GROUP);
    }

    /**
     * 是否有引用该分组的评估对象已启动（有制定流程实例或已进行中）或完成指标制定
     */
    public boolean isProcessOrDistrActevalObj(Object indicatorGroupId) {
        DynamicObject group = this.groupEntityService.queryOne(indicatorGroupId);
        // A missing group counts as not started. Otherwise one referencing object is enough: it
        // may have a formulation flow instance, or an in-progress or completed status.
        return group != null && Arrays.stream(this.queryGroupObjs(group.getLong("id"))).anyMatch(obj ->
                obj.getLong("formulateflowins.id") != 0L
                        || AssessStausEnum.HAVE_IN_HAND.getStatus().equals(obj.getString("assessstaus"))
                        || AssessStausEnum.COMPLETED.getStatus().equals(obj.getString("assessstaus")));
    }

    /**
     * 分值区间都在评分体系最低分与最高分之间的评分选项方案（hbss_scoreinterval）
     */
    public List<Long> getScoreIntervalIdList(long scoreSystemId) {
        DynamicObject scoreSystem = new HRBaseServiceHelper("hbss_scoresystem").loadSingle(scoreSystemId);
        if (scoreSystem == null) {
            // With no score system there are no bounds to test against, so the result is an empty
            // list.
            return new ArrayList<>(0);
        }
        BigDecimal maxScore = scoreSystem.getBigDecimal("maxscore");
        BigDecimal minScore = scoreSystem.getBigDecimal("minscore");
        // Every score interval is loaded with no filter, and the range test runs in memory. A null
        // bound on either the system or the interval lets that side pass. With a system of 0 to
        // 100, an interval of 60 to 90 is kept and one of 80 to 120 is dropped.
        return QueryServiceHelper.query("hbss_scoreinterval", "id,maxvalue,minvalue", new QFilter[0]).stream()
                .filter(row -> (maxScore == null || row.getBigDecimal("maxvalue") == null
                        || row.getBigDecimal("maxvalue").compareTo(maxScore) <= 0)
                        && (minScore == null || row.getBigDecimal("minvalue") == null
                        || row.getBigDecimal("minvalue").compareTo(minScore) >= 0))
                .map(row -> row.getLong("id")).collect(Collectors.toList());
    }

    /**
     * 区域实例新增指标后：写入该区域实例，并复制到引用了该区域实例所属分组的评估对象
     */
    public void addObjIndicatorAreaEntry(Long areaRegId, Long instanceId, DynamicObject indicator) {
        // The group's own instance is updated before any copies are made, so the source row exists
        // when copies point to it.
        this.indicatorObjDomainService.putIndicator(instanceId, indicator);
        for (DynamicObject[] objArea : this.queryObjAreas(areaRegId, instanceId)) {
            DynamicObjectCollection rows = objArea[1].getDynamicObjectCollection("entryentity");
            DynamicObject row = rows.addNew();
            // Instanceid and seq are left out of the copy, because the target row belongs to
            // another instance and gets its own sequence.
            IndicatorObjDomainService.copyFields(indicator, row, "instanceid", "seq");
            row.set("ispreinstall", Boolean.TRUE);
            // Srcindicator links the copy back to the group indicator, which is how getCopies
            // later finds it for edits and deletes.
            row.set("srcindicator", indicator.getLong("id"));
            // The new row was just appended, so its sequence is the collection size. A list that
            // already holds 4 rows gives the new row seq 5.
            row.set("seq", rows.size());
            this.evalObjDomainService.saveAreaInstance(objArea[0], objArea[1]);
        }
    }

    /**
     * 区域实例中的指标修改后：更新该区域实例中的行和评估对象的复制行
     */
    public void updateObjIndicatorAreaEntry(Long areaRegId, DynamicObject indicator) {
        long instanceId = this.getInstanceIdOf(indicator);
        DynamicObject areaIns = this.indicatorObjDomainService.loadAreaInstance(instanceId);
        // The old row is looked up before putIndicator overwrites it.
        DynamicObject oldRow = areaIns == null ? null : this.indicatorObjDomainService.getIndicatorRow(areaIns, indicator.getLong("id"));
        // The old name is kept because preset rows without a srcindicator link are matched by
        // name, and they still carry the name from before this edit.
        String oldName = oldRow == null ? null : oldRow.getString(getNameField(areaRegId));
        this.indicatorObjDomainService.putIndicator(instanceId, indicator);
        for (DynamicObject[] objArea : this.queryObjAreas(areaRegId, instanceId)) {
            List<DynamicObject> copies = this.getCopies(objArea[1], areaRegId, indicator.getLong("id"), oldName);
            copies.forEach(copy -> IndicatorObjDomainService.copyFields(indicator, copy, "instanceid", "seq"));
            // Only object areas where a copy was actually changed are saved.
            if (!copies.isEmpty()) {
                this.evalObjDomainService.saveAreaInstance(objArea[0], objArea[1]);
            }
        }
    }

    /**
     * 删除区域实例中的指标：删除评估对象的复制行并重排其余行的序号，指标单据一并删除
     */
    public void deleteAndUpdateSeqObjIndicatorAreaEntry(Long areaRegId, Long instanceId, Long indicatorId) {
        DynamicObject areaIns = this.indicatorObjDomainService.loadAreaInstance(instanceId);
        DynamicObject row = areaIns == null ? null : this.indicatorObjDomainService.getIndicatorRow(areaIns, indicatorId);
        // The name is captured while the row still exists in the group instance, so unlinked
        // preset copies can still be matched by name.
        String name = row == null ? null : row.getString(getNameField(areaRegId));
        for (DynamicObject[] objArea : this.queryObjAreas(areaRegId, instanceId)) {
            DynamicObjectCollection rows = objArea[1].getDynamicObjectCollection("entryentity");
            // RemoveAll returns true only if a copy was present. Areas without one are neither
            // renumbered nor saved.
            if (rows.removeAll(this.getCopies(objArea[1], areaRegId, indicatorId, name))) {
                // The remaining rows are renumbered from 1 so that no gap is left. Removing the
                // second of four rows leaves seq values 1, 2, 3.
                for (int i = 0; i < rows.size(); i++) {
                    rows.get(i).set("seq", i + 1);
                }
                this.evalObjDomainService.saveAreaInstance(objArea[0], objArea[1]);
            }
        }
        // The indicator record is deleted only when the area registration maps to a known
        // indicator entity. Otherwise only the copies are removed.
        IndAreaRegEnum indAreaRegEnum = IndAreaRegEnum.get(areaRegId);
        if (indAreaRegEnum != null) {
            DeleteServiceHelper.delete(indAreaRegEnum.getAreaIndEntity(), new QFilter[]{new QFilter("id", "=", indicatorId)});
        }
    }

    /**
     * 评估对象中是否有该分组指标的复制行
     */
    public boolean queryObjIndicatorAreaEntry(Long areaRegId, DynamicObject indicator) {
        // The current name is used here, unlike the update path, because nothing has been changed
        // yet.
        String name = indicator.getString(getNameField(areaRegId));
        // One area instance can belong to several groups, so every owning group is checked. The
        // loop returns at the first copy it finds.
        for (DynamicObject group : this.groupEntityService.queryByAreaInstanceId(this.getInstanceIdOf(indicator))) {
            for (DynamicObject[] objArea : this.queryObjAreas(areaRegId, group)) {
                if (!this.getCopies(objArea[1], areaRegId, indicator.getLong("id"), name).isEmpty()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 引用了该区域实例所属分组的评估对象，其区域中是否已有同名的（非分组预置的）指标
     */
    public boolean checkNameIndicatorAreaEntry(Long areaRegId, Long instanceId, String name) {
        String nameField = getNameField(areaRegId);
        // Preset rows are skipped, so the group's own copies never count as a name clash. Only
        // rows the object added itself are compared.
        return this.queryObjAreas(areaRegId, instanceId).stream().anyMatch(objArea -> objArea[1]
                .getDynamicObjectCollection("entryentity").stream()
                .anyMatch(row -> !row.getBoolean("ispreinstall") && HRStringUtils.equals(name, row.getString(nameField))));
    }

    /**
     * 平均权重：分组各常规指标区的指标平分 100 的权重（两位小数，余数给最后一个），同步到指标单据
     */
    public void updateIndicatorGroupAvgWeight(long indicatorGroupId) {
        DynamicObject group = this.groupEntityService.queryOne(indicatorGroupId);
        if (group == null) {
            return;
        }
        // Indicator records are always loaded from the normal indicator area's entity, because
        // only that area type is processed below.
        String indEntity = IndAreaRegEnum.NORM_INDCTR_AREA.getAreaIndEntity();
        for (DynamicObject groupArea : group.getDynamicObjectCollection("indareaconfentry")) {
            // Group areas other than the normal indicator area keep their weights.
            if (!AssessRuleConstants.NORM_INDCTR_AREA_PK.equals(groupArea.getLong("area.id"))) {
                continue;
            }
            DynamicObject areaIns = this.indicatorObjDomainService.loadAreaInstance(groupArea.getLong("areainstance"));
            DynamicObjectCollection rows = areaIns == null ? new DynamicObjectCollection() : areaIns.getDynamicObjectCollection("entryentity");
            // An area with no instance, or with no rows, is skipped, which also keeps the division
            // below away from zero.
            if (rows.isEmpty()) {
                continue;
            }
            // The share is cut down to two decimals. For 3 rows this gives 100 / 3 = 33.33.
            BigDecimal weight = HUNDRED.divide(new BigDecimal(rows.size()), 2, RoundingMode.DOWN);
            for (int i = 0; i < rows.size(); i++) {
                // The last row takes what is left, so the weights add up to exactly 100. With 3
                // rows that is 100 - 33.33 × 2 = 33.34, and with 7 rows the split is 14.28 × 6
                // plus 14.32.
                BigDecimal rowWeight = i < rows.size() - 1 ? weight
                        : HUNDRED.subtract(weight.multiply(new BigDecimal(rows.size() - 1)));
                rows.get(i).set("weight", rowWeight);
                // The row id is used as the indicator record id. Each record found is saved one at
                // a time with the same weight as its row.
                DynamicObject indicator = BusinessDataServiceHelper.loadSingle(rows.get(i).getLong("id"), indEntity);
                if (indicator != null) {
                    indicator.set("weight", rowWeight);
                    SaveServiceHelper.save(new DynamicObject[]{indicator});
                }
            }
            // The area instance is saved once, after all of its rows have been given their
            // weights.
            this.indicatorObjDomainService.saveAreaInstance(areaIns);
        }
    }

    /**
     * 引用该分组的评估对象按平均权重重算指标权重
     */
    public void updateObjAvgWeightByGroup(long indicatorGroupId) {
        // Objects are recalculated one by one through the evaluation object service, each by its
        // own id.
        ActivityEvaluationObjectApplicationService evalObjAppService = new ActivityEvaluationObjectApplicationService();
        Arrays.stream(this.queryGroupObjs(indicatorGroupId)).forEach(obj -> evalObjAppService.averageIndicatorWeight(obj.getLong("id")));
    }

    /**
     * 引用该分组的评估对象重算总权重与指标总分
     */
    public void updateEvalObjByIndicGroupId(long indicatorGroupId) {
        ActivityEvaluationObjectApplicationService evalObjAppService = new ActivityEvaluationObjectApplicationService();
        Arrays.stream(this.queryGroupObjs(indicatorGroupId)).forEach(obj -> evalObjAppService.updateWeightAndIndctrScore(obj.getLong("id")));
    }

    private DynamicObject[] queryGroupObjs(long indicatorGroupId) {
        // Referencing objects are found by the indigroup field that points to the group id.
        return this.evalObjEntityService.loadDynamicObjectArray(new QFilter[]{new QFilter("indigroup", "=", indicatorGroupId)});
    }

    /**
     * 引用了该区域实例所属分组的评估对象的对应区域：[评估对象区域分录行, 评估对象区域实例]
     */
    private List<DynamicObject[]> queryObjAreas(Long areaRegId, Long instanceId) {
        List<DynamicObject[]> objAreas = new ArrayList<>(10);
        // An area instance can be shared by several groups, so the object areas of all of them are
        // gathered into one list.
        for (DynamicObject group : this.groupEntityService.queryByAreaInstanceId(instanceId)) {
            objAreas.addAll(this.queryObjAreas(areaRegId, group));
        }
        return objAreas;
    }

    private List<DynamicObject[]> queryObjAreas(Long areaRegId, DynamicObject group) {
        // The group's area configuration for this registration is the first matching group area
        // entry. It is 0 when the group has none, and then no object entry can match on
        // configuration.
        long confId = group.getDynamicObjectCollection("indareaconfentry").stream()
                .filter(groupArea -> groupArea.getLong("area.id") == areaRegId).map(groupArea -> groupArea.getLong("areaconf"))
                .findFirst().orElse(0L);
        List<DynamicObject[]> objAreas = new ArrayList<>(10);
        for (DynamicObject obj : this.queryGroupObjs(group.getLong("id"))) {
            // An object may have several entries for the same area registration, so all of them
            // are collected first.
            List<DynamicObject> areaEntries = obj.getDynamicObjectCollection("areaentry").stream()
                    .filter(areaEntry -> areaEntry.getLong("areareg.id") == areaRegId).collect(Collectors.toList());
            // The entry whose configuration matches the group is preferred, and the first entry
            // for the registration is the fallback.
            DynamicObject areaEntry = areaEntries.stream().filter(entry -> entry.getLong("areaconf.id") == confId)
                    .findFirst().orElse(areaEntries.isEmpty() ? null : areaEntries.get(0));
            // Objects without a matching entry, or whose entry has no loadable instance, are left
            // out of the result.
            DynamicObject areaIns = areaEntry == null ? null : this.evalObjDomainService.loadObjAreaInstance(areaEntry);
            if (areaIns != null) {
                objAreas.add(new DynamicObject[]{areaEntry, areaIns});
            }
        }
        return objAreas;
    }

    /**
     * 评估对象区域实例中分组指标的复制行：srcindicator 为该指标，或分组预置的同名行
     */
    private List<DynamicObject> getCopies(DynamicObject objAreaIns, Long areaRegId, long indicatorId, String name) {
        String nameField = getNameField(areaRegId);
        // A row counts as a copy if its srcindicator equals the indicator. It also counts if it
        // has no srcindicator, is a preset row and carries the same non-null name. A null name
        // therefore matches only linked rows.
        return objAreaIns.getDynamicObjectCollection("entryentity").stream()
                .filter(row -> row.getLong("srcindicator") == indicatorId || row.getLong("srcindicator") == 0L
                        && row.getBoolean("ispreinstall") && name != null && name.equals(row.getString(nameField)))
                .collect(Collectors.toList());
    }

    private long getInstanceIdOf(DynamicObject indicator) {
        // Falls back to a lookup by indicator id when the record does not carry an instanceid.
        long instanceId = indicator.getLong("instanceid");
        return instanceId != 0L ? instanceId : this.indicatorObjDomainService.findInstanceIdOfIndicator(indicator.getLong("id"));
    }

    private static String getNameField(Long areaRegId) {
        // The attachment area stores its name in keyactname, and every other area uses indctrname.
        return AssessRuleConstants.ATTACH_AREA_PK.equals(areaRegId) ? "keyactname" : "indctrname";
    }
}
