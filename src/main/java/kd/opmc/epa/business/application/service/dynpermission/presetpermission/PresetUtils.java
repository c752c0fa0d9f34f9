/*
 * Collects an assessment form's area configurations for preset permissions. getAreaCollBo resolves
 * each area entry's configuration through loadAreaConf and files it into one of four lists of an
 * AreaCollBO, chosen by the entry's area registration id. setEmpAndSum loads the employee-info and
 * summary configurations that the form references into an EmpSumBO. Each call builds a new holder
 * and keeps no state between calls.
 */
package kd.opmc.epa.business.application.service.dynpermission.presetpermission;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.enums.assessrule.AreaConfEnum;
import kd.opmc.epa.common.vo.AreaCollBO;
import kd.opmc.epa.common.vo.EmpSumBO;

/**
 * 预置权限的素材：考核表各区域的配置
 */
public final class PresetUtils {

    /**
     * Entity names that loadSingle uses to load the configurations referenced by the form's
     * empinfoconf and sumconf fields.
     */
    private static final String ENTITY_EMP_INFO_CONF = "epa_empinfoconf";

    private static final String ENTITY_SUM_CONF = "epa_sumconf";

    /**
     * Has only static helpers, so the constructor is private.
     */
    private PresetUtils() {
    }

    /**
     * 按区域类型归集考核表区域分录（areaconfentry）对应的区域配置
     */
    public static AreaCollBO getAreaCollBo(DynamicObjectCollection areaConfEntries) {
        AreaCollBO areaCollBO = new AreaCollBO();
        for (DynamicObject areaConfEntry : areaConfEntries) {
            DynamicObject conf = loadAreaConf(areaConfEntry);
            // loadAreaConf returns null for an unknown registration or a zero configuration id,
            // and such entries are dropped without notice.
            if (conf == null) {
                continue;
            }
            Long areaRegId = areaConfEntry.getLong("areareg.id");
            // A loaded configuration whose registration id matches none of these four constants is
            // not collected in any list.
            if (AssessRuleConstants.NORM_INDCTR_AREA_PK.equals(areaRegId)) {
                areaCollBO.getNormIndctrAreas().add(conf);
            } else if (AssessRuleConstants.PLUS_MINUS_AREA_PK.equals(areaRegId)) {
                areaCollBO.getPlusMinusAreas().add(conf);
            } else if (AssessRuleConstants.ATTACH_AREA_PK.equals(areaRegId)) {
                areaCollBO.getAttachAreas().add(conf);
            } else if (AssessRuleConstants.CUSTOM_AREA_PK.equals(areaRegId)) {
                areaCollBO.getCustomAreas().add(conf);
            }
        }
        return areaCollBO;
    }

    /**
     * 考核表的员工信息区配置与汇总区配置
     */
    public static EmpSumBO setEmpAndSum(DynamicObject assessForm) {
        EmpSumBO empSumBO = new EmpSumBO();
        // A null form gives a holder with neither configuration set.
        if (assessForm != null) {
            empSumBO.setEmpInfoConf(BusinessDataServiceHelper.loadSingle(assessForm.getLong("empinfoconf.id"),
                    ENTITY_EMP_INFO_CONF));
            empSumBO.setSumConf(BusinessDataServiceHelper.loadSingle(assessForm.getLong("sumconf.id"),
                    ENTITY_SUM_CONF));
        }
        return empSumBO;
    }

    /**
     * 区域分录对应的区域配置（按区域注册找配置实体）
     */
    static DynamicObject loadAreaConf(DynamicObject areaConfEntry) {
        AreaConfEnum areaConfEnum = AreaConfEnum.get(areaConfEntry.getLong("areareg.id"));
        long confId = areaConfEntry.getLong("areaconf");
        // The enum lookup supplies the entity to load from, so an entry is resolved only when its
        // registration is known and its areaconf id is non-zero.
        return areaConfEnum == null || confId == 0L ? null
                : BusinessDataServiceHelper.loadSingle(confId, areaConfEnum.getAreaConfEntity());
    }
}
