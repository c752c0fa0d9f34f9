/*
 * Loads and saves summary rules (epa_mpruleset) through an HR base service helper bound to that
 * entity. saveByVo copies the header fields of a MpRuleSetVO onto a loaded or new rule, replaces
 * the whole entry collection with the VO's entries in list order, and saves it in one call.
 * queryOne returns a stored rule by id, which is how PerfSumCalDomainService reads the rule it
 * calculates with.
 */
package kd.opmc.epa.business.domain.mp.entityservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.domain.scheme.entity.MpRuleSetEntryVO;
import kd.opmc.epa.business.domain.scheme.entity.MpRuleSetVO;

/**
 * 汇总规则（epa_mpruleset）实体服务：汇总方式 mpmode、异常数据处理规则 erdealrule、公式 mpformula，
 * 分录 entryentity 为各时间标签 timetag 的顺序 index、权重 weight 与计算项 calcitem
 */
public class MpRuleEntityService {

    /** 汇总规则 */
    public static final String ENTITY_MP_RULE = "epa_mpruleset";

    private final HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(ENTITY_MP_RULE);

    /**
     * 按 id 查询汇总规则，不存在时为 null
     */
    public DynamicObject queryOne(Long ruleId) {
        // A null id returns null without calling the helper.
        return ruleId == null ? null : this.serviceHelper.loadSingle(ruleId);
    }

    /**
     * 按设置保存汇总规则：ruleId 为 0 或不存在时新建，否则覆盖该规则；返回保存后的规则
     */
    public DynamicObject saveByVo(MpRuleSetVO mpRuleSetVO, long ruleId) {
        // An id of 0 means no existing rule; a nonzero id that loads nothing also falls through to
        // a new empty object below.
        DynamicObject rule = ruleId == 0L ? null : this.serviceHelper.loadSingle(ruleId);
        if (rule == null) {
            rule = this.serviceHelper.generateEmptyDynamicObject();
        }
        rule.set("mpmode", String.valueOf(mpRuleSetVO.getMpmode()));
        rule.set("erdealrule", String.valueOf(mpRuleSetVO.getErdealrule()));
        String formula = mpRuleSetVO.getMpformula();
        // A null or empty formula falls back to getMpformulaForSave, so a blank formula never ends
        // up stored from the first getter.
        rule.set("mpformula", formula == null || formula.isEmpty() ? mpRuleSetVO.getMpformulaForSave() : formula);
        DynamicObjectCollection entries = rule.getDynamicObjectCollection("entryentity");
        // Clearing first makes the saved entries exactly the VO's list; without it the old entries
        // would stay next to the new ones.
        entries.clear();
        List<MpRuleSetEntryVO> entryVos = mpRuleSetVO.getEntryentities();
        for (int i = 0; entryVos != null && i < entryVos.size(); i++) {
            MpRuleSetEntryVO entryVo = entryVos.get(i);
            DynamicObject entry = entries.addNew();
            entry.set("timetag", entryVo.getTimetag());
            entry.set("index", entryVo.getIndex());
            entry.set("weight", entryVo.getWeight());
            // A calc item id of 0 is stored as null rather than as a reference to id 0.
            entry.set("calcitem", entryVo.getCalcitemId() == 0L ? null : entryVo.getCalcitemId());
            // seq is 1-based in list order, e.g. the third VO entry gets seq 3.
            entry.set("seq", i + 1);
        }
        this.serviceHelper.saveOne(rule);
        return rule;
    }
}
