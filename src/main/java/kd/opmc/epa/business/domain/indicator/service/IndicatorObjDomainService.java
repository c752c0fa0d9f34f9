/*
 * Reads and writes the indicators held in area instances for the three indicator areas: regular
 * indicators, plus/minus and attachments. An instance may live in the group's entity or in the
 * evaluation object's assigned entity, so lookups probe each area and both entities in a fixed
 * order until one matches. Library indicators are saved as standalone indicator records, then
 * mirrored into the instance's entry rows keyed by the record id, and then the instance itself is
 * saved. Each entry row is a copy of the indicator's fields, so later changes to an indicator
 * reach the instance only through putIndicator.
 */
package kd.opmc.epa.business.domain.indicator.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.SaveServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.domain.indicator.entityservice.IndicatorGroupEntityService;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.enums.activitymanage.AreaRegEnum;
import kd.opmc.epa.common.enums.activitymanage.IndAreaRegEnum;
import kd.opmc.pbs.business.domain.indicatorlib.entityservice.IndicatorEntityService;
import kd.opmc.pbs.business.domain.indicatorlib.entityservice.IndicatorLibForMapEntityService;

/**
 * 区域实例中的指标：指标分组的区域实例（epa_genareainstance 等）和评估对象的区域实例（epa_genareains_assign 等）
 * 的 entryentity 每行是一个指标，行 id 即指标（epa_genareaindicator 等指标单据）的 id
 */
public class IndicatorObjDomainService {

    /**
     * Probing follows the order of this array. The custom area is not in it, so its instances are
     * never found here.
     */
    private static final Long[] IND_AREA_REG_IDS = {AssessRuleConstants.NORM_INDCTR_AREA_PK,
        AssessRuleConstants.PLUS_MINUS_AREA_PK, AssessRuleConstants.ATTACH_AREA_PK};

    /**
     * 按 id 取指标区域的区域实例（分组的或评估对象的），找不到时为 null
     */
    public DynamicObject loadAreaInstance(Long instanceId) {
        if (instanceId == null || instanceId == 0L) {
            return null;
        }
        // A call makes up to six existence checks, and the first entity that contains the id wins.
        for (Long areaRegId : IND_AREA_REG_IDS) {
            for (String entity : new String[]{IndicatorGroupEntityService.getAreaInstanceEntity(areaRegId),
                AreaRegEnum.get(areaRegId).getEvalObjAreaPageIdOfAssign()}) {
                if (QueryServiceHelper.exists(entity, instanceId)) {
                    return BusinessDataServiceHelper.loadSingle(instanceId, entity);
                }
            }
        }
        return null;
    }

    /**
     * 含该指标行的区域实例 id，找不到时为 0
     */
    public long findInstanceIdOfIndicator(long indicatorId) {
        for (Long areaRegId : IND_AREA_REG_IDS) {
            for (String entity : new String[]{IndicatorGroupEntityService.getAreaInstanceEntity(areaRegId),
                AreaRegEnum.get(areaRegId).getEvalObjAreaPageIdOfAssign()}) {
                // Finds the header whose entry rows include the indicator row id, probing in the
                // same order as loadAreaInstance.
                DynamicObject row = QueryServiceHelper.queryOne(entity, "id",
                        new QFilter[]{new QFilter("entryentity.id", "=", indicatorId)});
                if (row != null) {
                    return row.getLong("id");
                }
            }
        }
        return 0L;
    }

    /**
     * 区域实例所属的考核区域 id
     */
    public Long getAreaRegId(DynamicObject areaIns) {
        String entity = areaIns.getDataEntityType().getName();
        // Instances of any other entity return 0, and that 0 is then passed on to
        // IndAreaRegEnum.get and later lookups.
        return Arrays.stream(IND_AREA_REG_IDS).filter(areaRegId -> entity.equals(
                IndicatorGroupEntityService.getAreaInstanceEntity(areaRegId))
                || entity.equals(AreaRegEnum.get(areaRegId).getEvalObjAreaPageIdOfAssign())).findFirst().orElse(0L);
    }

    /**
     * 区域实例已引用的指标库指标 id
     */
    public Long[] getIndctrRefs(Long instanceId) {
        DynamicObject areaIns = this.loadAreaInstance(instanceId);
        if (areaIns == null) {
            return new Long[0];
        }
        // Rows not linked to a library indicator (id 0) are dropped, and duplicates collapse while
        // first-seen order is kept.
        return areaIns.getDynamicObjectCollection("entryentity").stream().map(row -> row.getLong("indicator.id"))
                .filter(id -> id != 0L).distinct().toArray(Long[]::new);
    }

    /**
     * 把选中的指标库指标新增为区域实例的指标：按指标库的字段映射（pbs_indicatorlibformap）带出字段，名称未映射时取指标名称；
     * 返回保存后的指标单据
     */
    public List<DynamicObject> saveIndicators(Long instanceId, DynamicObject conf, Object[] primaryKeys) {
        // An unknown instance returns this empty list without reading the keys.
        List<DynamicObject> savedRows = new ArrayList<>(primaryKeys.length);
        DynamicObject areaIns = this.loadAreaInstance(instanceId);
        if (areaIns == null) {
            return savedRows;
        }
        Long areaRegId = this.getAreaRegId(areaIns);
        IndAreaRegEnum indAreaRegEnum = IndAreaRegEnum.get(areaRegId);
        // The entity name decides whether a group indicator record or an evaluation-object
        // indicator record is created.
        boolean isGroupIns = areaIns.getDataEntityType().getName()
                .equals(IndicatorGroupEntityService.getAreaInstanceEntity(areaRegId));
        String indEntity = isGroupIns ? indAreaRegEnum.getAreaIndEntity() : indAreaRegEnum.getObjAreaIndEntity();
        // Attachment-area indicators keep their title in keyactname, and the other areas in
        // indctrname.
        String nameField = AssessRuleConstants.ATTACH_AREA_PK.equals(areaRegId) ? "keyactname" : "indctrname";
        // Each key must be a number or numeric text. Otherwise Long.valueOf throws before anything
        // is saved.
        List<Long> ids = Arrays.stream(primaryKeys).map(pk -> Long.valueOf(String.valueOf(pk))).collect(Collectors.toList());
        Map<Long, DynamicObject> libIndicators = new IndicatorEntityService().queryByIds(ids);
        IndicatorLibForMapEntityService fieldMapService = new IndicatorLibForMapEntityService();
        // New rows get entryseq values after the existing ones; with 3 rows and two picks they get
        // 4 and 5.
        int seq = areaIns.getDynamicObjectCollection("entryentity").size();
        for (Long id : ids) {
            DynamicObject libIndicator = libIndicators.get(id);
            if (libIndicator == null) {
                // Ids missing from the library are skipped and do not use up a sequence number.
                continue;
            }
            DynamicObject indicator = BusinessDataServiceHelper.newDynamicObject(indEntity);
            // Copies each mapped library field into its form field. The mapping depends on both
            // the library and the area.
            fieldMapService.getFieldMap(libIndicator.getLong("indicatorlib.id"), areaRegId)
                    .forEach((indField, formField) -> indicator.set(formField, libIndicator.get(indField)));
            // The name falls back to the library indicator name only when the mapping left it
            // blank.
            if (HRStringUtils.isEmpty(indicator.getString(nameField))) {
                indicator.set(nameField, libIndicator.getString("indctrname"));
            }
            indicator.set("indicator", libIndicator);
            indicator.set("instanceid", instanceId);
            indicator.set("entryseq", ++seq);
            indicator.set("areaconfid", conf.getPkValue());
            indicator.set("areaconfentity", conf.getDataEntityType().getName());
            indicator.set("datacreatetime", new Date());
            // Each record is saved on its own so that it has its id before being copied into the
            // instance row.
            SaveServiceHelper.save(new DynamicObject[]{indicator});
            this.putIndicatorRow(areaIns, indicator);
            savedRows.add(indicator);
        }
        // The instance is saved once after all rows are added, even when no indicator was added.
        this.saveAreaInstance(areaIns);
        return savedRows;
    }

    /**
     * 把指标写入其区域实例（指标的 instanceid），已有同 id 的行时更新
     */
    public void putIndicator(Long instanceId, DynamicObject indicator) {
        DynamicObject areaIns = this.loadAreaInstance(instanceId);
        // Unsaved indicators (id 0) are ignored, because the row key would be 0.
        if (areaIns != null && indicator != null && indicator.getLong("id") != 0L) {
            this.putIndicatorRow(areaIns, indicator);
            this.saveAreaInstance(areaIns);
        }
    }

    /**
     * 区域实例中该指标的行，没有时为 null
     */
    public DynamicObject getIndicatorRow(DynamicObject areaIns, long indicatorId) {
        // Scans the entry rows one by one and returns the first whose id matches.
        return areaIns.getDynamicObjectCollection("entryentity").stream()
                .filter(row -> row.getLong("id") == indicatorId).findFirst().orElse(null);
    }

    public void saveAreaInstance(DynamicObject areaIns) {
        // Saves through a helper bound to the instance's own entity, so both group instances and
        // object instances can be saved.
        new HRBaseServiceHelper(areaIns.getDataEntityType().getName()).saveOne(areaIns);
    }

    /**
     * 把指标的字段（id 以外）复制到目标行
     */
    public static void copyFields(DynamicObject source, DynamicObject target, String... excludes) {
        // Copies every property except id and the excluded names. The target keeps its own id,
        // which for instance rows equals the indicator id.
        List<String> excluded = Arrays.asList(excludes);
        source.values().forEach((name, value) -> {
            if (!"id".equals(name) && !excluded.contains(name)) {
                target.set(name, value);
            }
        });
    }

    private void putIndicatorRow(DynamicObject areaIns, DynamicObject indicator) {
        DynamicObject row = this.getIndicatorRow(areaIns, indicator.getLong("id"));
        // A row is added only when none has this id, so repeated puts update the row instead of
        // duplicating it.
        if (row == null) {
            DynamicObjectCollection rows = areaIns.getDynamicObjectCollection("entryentity");
            row = rows.addNew();
            row.set("id", indicator.getLong("id"));
        }
        copyFields(indicator, row);
    }
}
