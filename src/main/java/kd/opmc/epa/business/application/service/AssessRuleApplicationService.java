/*
 * Builds and saves the default area configurations of an assessment form, and reads or copies
 * existing ones. Each default builder creates an empty object of its configuration entity and sets
 * the header flags. It then fills the "entryentity" rows from the registered area fields, sorted
 * by index through areaFields and addField. Finally it saves through save, which returns the new
 * primary key. The normal-indicator builder is shared by the single and batch entry points, and
 * the batch one assigns preset ids before a single bulk save.
 */
package kd.opmc.epa.business.application.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.SaveServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.domain.assessrule.entityservice.AreaFieldEntityService;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.enums.assessrule.EvalWayEnum;
import kd.opmc.epa.common.enums.assessrule.ScoreCalcWayEnum;

/**
 * 考核规则应用服务：考核表各区域配置的查询、保存，以及新建区域时的默认配置
 */
public class AssessRuleApplicationService {

    /** 区域注册 */
    private static final String ENTITY_AREA_REG = "epa_areareg";

    private static final String ENTITY_NORMAL_CONF = "epa_normalconf";

    private static final String ENTITY_PLUS_MINUS_CONF = "epa_plusminusconf";

    private static final String ENTITY_ATTACH_CONF = "epa_attachconf";

    private static final String ENTITY_CUSTOM_CONF = "epa_customareaconf";

    private static final String ENTITY_EMP_INFO_CONF = "epa_empinfoconf";

    private static final String ENTITY_SUM_CONF = "epa_sumconf";

    /** 员工信息区的区域注册 */
    private static final Long EMP_INFO_AREA_PK = 1L;

    /** 常规指标区的区域权重、区域得分字段 */
    private static final String FIELD_WEIGHT = "weight";

    private static final String FIELD_AREA_SCORE = "areascore";

    /** 汇总区的等级字段 */
    private static final String FIELD_OLE = "ole";

    /**
     * Shared by getAreaRegFieldBy and areaFields to read registered area fields.
     */
    private final AreaFieldEntityService areaFieldEntityService = new AreaFieldEntityService();

    public DynamicObject queryAreaRegByPk(Long areaRegId) {
        return new HRBaseServiceHelper(ENTITY_AREA_REG).loadSingle(areaRegId);
    }

    /**
     * 区域注册下的字段（名称、序号 index）
     */
    public DynamicObject getAreaRegFieldBy(long areaFieldId) {
        return this.areaFieldEntityService.queryOne(areaFieldId);
    }

    public DynamicObject querySumConfigByPk(Long sumConfId) {
        return new HRBaseServiceHelper(ENTITY_SUM_CONF).loadSingle(sumConfId);
    }

    public DynamicObject queryPlusMinusConfigByPk(Long plusMinusConfId) {
        return new HRBaseServiceHelper(ENTITY_PLUS_MINUS_CONF).loadSingle(plusMinusConfId);
    }

    public DynamicObject[] queryNormalConfigByIds(Set<Long> normalConfIds) {
        return new HRBaseServiceHelper(ENTITY_NORMAL_CONF).loadDynamicObjectArray(normalConfIds.toArray(new Object[0]));
    }

    public void updateNormalConfigArr(DynamicObject[] normalConfs) {
        // An empty array skips the save call entirely; a null array throws here, because length is
        // read first.
        if (normalConfs.length > 0) {
            SaveServiceHelper.save(normalConfs);
        }
    }

    /**
     * 复制一份汇总区配置（含字段分录），返回新配置的主键
     */
    public Long copySumConfigByPk(Long sumConfId) {
        // If the source is missing, copy stays empty, so a blank summary configuration is still
        // saved and its new key returned.
        DynamicObject source = this.querySumConfigByPk(sumConfId);
        DynamicObject copy = BusinessDataServiceHelper.newDynamicObject(ENTITY_SUM_CONF);
        if (source != null) {
            // Copies header values except the id and any entry collections. The id is left for the
            // save to generate, and collections are rebuilt row by row below rather than set as a
            // whole.
            for (Map.Entry<String, Object> value : source.values().entrySet()) {
                if (!"id".equals(value.getKey()) && !(value.getValue() instanceof DynamicObjectCollection)) {
                    copy.set(value.getKey(), value.getValue());
                }
            }
            DynamicObjectCollection copyEntry = copy.getDynamicObjectCollection("entryentity");
            for (DynamicObject field : source.getDynamicObjectCollection("entryentity")) {
                DynamicObject copyField = copyEntry.addNew();
                for (Map.Entry<String, Object> value : field.values().entrySet()) {
                    // Row ids are dropped so that each copied row gets its own id on save; all
                    // other values are set as they stand.
                    if (!"id".equals(value.getKey())) {
                        copyField.set(value.getKey(), value.getValue());
                    }
                }
            }
        }
        return this.save(copy);
    }

    /**
     * 常规指标区默认配置：参与评分、允许评估；区域权重字段仅加权计算时保留，区域得分字段仅累加计算时保留
     */
    public Long getDefaultNormalConf(DynamicObject assessForm, Object areaName, ScoreCalcWayEnum scoreCalcWay,
            EvalWayEnum evalWay) {
        // assessForm is not read here; the configuration depends only on the name and the two
        // enums.
        return this.save(this.newNormalConf(areaName, scoreCalcWay, evalWay));
    }

    private DynamicObject newNormalConf(Object areaName, ScoreCalcWayEnum scoreCalcWay, EvalWayEnum evalWay) {
        DynamicObject conf = this.newConf(ENTITY_NORMAL_CONF, areaName);
        conf.set("isalloweval", Boolean.TRUE);
        conf.set("ispartin", Boolean.TRUE);
        conf.set("weight", BigDecimal.ZERO);
        conf.set("areascore", BigDecimal.ZERO);
        conf.set("evalway", evalWay == null ? null : evalWay.getValue());
        // The fields are walked in index order. With scoreCalcWay WEIGHT, "weight" is added and
        // "areascore" is skipped; with SUM it is the reverse. With any other value or null, both
        // are skipped, while every other field is added and shown.
        for (DynamicObject field : this.areaFields(AssessRuleConstants.NORM_INDCTR_AREA_PK)) {
            String number = field.getString("number");
            boolean isWeight = FIELD_WEIGHT.equals(number);
            boolean isAreaScore = FIELD_AREA_SCORE.equals(number);
            if (isWeight && scoreCalcWay != ScoreCalcWayEnum.WEIGHT
                    || isAreaScore && scoreCalcWay != ScoreCalcWayEnum.SUM) {
                continue;
            }
            this.addField(conf, field, true);
        }
        return conf;
    }

    /**
     * 按预留主键批量生成常规指标区默认配置，键为预留主键、值为区域名称，返回保存后的配置
     */
    public Object[] getDefaultNormalConfArr(DynamicObject assessForm, Map<Long, Object> areaNameByNewId,
            ScoreCalcWayEnum scoreCalcWay, EvalWayEnum evalWay) {
        List<DynamicObject> confs = new ArrayList<>(areaNameByNewId.size());
        for (Map.Entry<Long, Object> areaName : areaNameByNewId.entrySet()) {
            DynamicObject conf = this.newNormalConf(areaName.getValue(), scoreCalcWay, evalWay);
            // The map key becomes the configuration's primary key, so the caller knows each id
            // before the save.
            conf.set("id", areaName.getKey());
            confs.add(conf);
        }
        // One bulk save for all configurations; unlike updateNormalConfigArr, an empty map still
        // calls save with an empty array.
        SaveServiceHelper.save(confs.toArray(new DynamicObject[0]));
        // Returns the same objects that were saved, typed as Object.
        return confs.toArray();
    }

    /**
     * 加减分项区默认配置：参与评分，加分上限、扣分下限为 0
     */
    public Long getDefaultPlusMinusConf(DynamicObject assessForm, Object areaName) {
        DynamicObject conf = this.newConf(ENTITY_PLUS_MINUS_CONF, areaName);
        conf.set("ispartin", Boolean.TRUE);
        conf.set("pluslimit", BigDecimal.ZERO);
        conf.set("minuslimit", BigDecimal.ZERO);
        this.addAreaFields(conf, AssessRuleConstants.PLUS_MINUS_AREA_PK);
        return this.save(conf);
    }

    public Long getDefaultAttachConf(Object areaName) {
        DynamicObject conf = this.newConf(ENTITY_ATTACH_CONF, areaName);
        this.addAreaFields(conf, AssessRuleConstants.ATTACH_AREA_PK);
        return this.save(conf);
    }

    public Long getDefaultCustomConf(Object areaName) {
        DynamicObject conf = this.newConf(ENTITY_CUSTOM_CONF, areaName);
        this.addAreaFields(conf, AssessRuleConstants.CUSTOM_AREA_PK);
        return this.save(conf);
    }

    /**
     * 员工信息区默认配置：员工信息区的字段全部显示
     */
    public Long getDefaultEmpInfoConf() {
        // Not built through newConf, so it has no area custom name. The rows get only areafield,
        // seq and isshow, without fieldcustname or showarea.
        DynamicObject conf = BusinessDataServiceHelper.newDynamicObject(ENTITY_EMP_INFO_CONF);
        DynamicObjectCollection entry = conf.getDynamicObjectCollection("entryentity");
        for (DynamicObject field : this.areaFields(EMP_INFO_AREA_PK)) {
            DynamicObject row = entry.addNew();
            row.set("areafield", field);
            row.set("seq", field.getInt("index"));
            row.set("isshow", Boolean.TRUE);
        }
        return this.save(conf);
    }

    /**
     * 汇总区默认配置：流程中显示；等级字段仅在考核表设置了绩效等级时显示，评分字段在评分方式下必填
     */
    public Long getDefaultSumConf(boolean hasPerfLevel, EvalWayEnum evalWay) {
        DynamicObject conf = BusinessDataServiceHelper.newDynamicObject(ENTITY_SUM_CONF);
        conf.set("isshowinflow", Boolean.TRUE);
        for (DynamicObject field : this.areaFields(AssessRuleConstants.SUM_AREA_PK)) {
            String number = field.getString("number");
            // Every summary field is shown except "ole", which is shown only when hasPerfLevel is
            // true. For example, hasPerfLevel false gives showarea "0" for "ole" and "1" for every
            // other row.
            DynamicObject row = this.addField(conf, field, !FIELD_OLE.equals(number) || hasPerfLevel);
            // Only the "ose" row gets ismustinput, which is true exactly when evalWay is SCORE; a
            // null evalWay gives false.
            if ("ose".equals(number)) {
                row.set("ismustinput", evalWay == EvalWayEnum.SCORE);
            }
        }
        return this.save(conf);
    }

    private DynamicObject newConf(String entity, Object areaName) {
        DynamicObject conf = BusinessDataServiceHelper.newDynamicObject(entity);
        // The name is stored in its toString form; a null name leaves areacustname null.
        conf.set("areacustname", areaName == null ? null : areaName.toString());
        return conf;
    }

    private void addAreaFields(DynamicObject conf, Long areaRegId) {
        for (DynamicObject field : this.areaFields(areaRegId)) {
            this.addField(conf, field, true);
        }
    }

    /**
     * Appends one row to the configuration entry, with showarea stored as the string "1" or "0".
     * The row is returned so callers can set more columns on it.
     */
    private DynamicObject addField(DynamicObject conf, DynamicObject field, boolean isShow) {
        DynamicObject row = conf.getDynamicObjectCollection("entryentity").addNew();
        row.set("areafield", field);
        row.set("fieldcustname", field.getString("name"));
        row.set("seq", field.getInt("index"));
        row.set("showarea", isShow ? "1" : "0");
        return row;
    }

    private DynamicObject[] areaFields(Long areaRegId) {
        DynamicObject[] fields = this.areaFieldEntityService.queryFieldsByAreaId(areaRegId);
        // Sorts the array in place by index, so rows are appended in display order and seq follows
        // the same index.
        Arrays.sort(fields, (a, b) -> Integer.compare(a.getInt("index"), b.getInt("index")));
        return fields;
    }

    private Long save(DynamicObject conf) {
        SaveServiceHelper.save(new DynamicObject[] {conf});
        // The key is read only after the save, because that is where a new object receives its id.
        return conf.getLong("id");
    }

}
