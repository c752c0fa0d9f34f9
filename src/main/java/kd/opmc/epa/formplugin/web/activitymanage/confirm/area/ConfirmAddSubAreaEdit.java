/*
 * Result-confirmation area for add and subtract scores, built on BaseConfirmAreaEdit. Its
 * configuration is loaded as a plus-minus config by confid. customHandle then runs the shared
 * entry handling: IES, subscoremin and addscoremax are rounded to the configured accuracy, and
 * indctrname is the only column the configuration can show or rename. The "evalview" operation
 * opens the epa_confirm_addsubareatpl dialog.
 */
package kd.opmc.epa.formplugin.web.activitymanage.confirm.area;

import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.common.enums.activitymanage.AssessScoreAbbrEnum;

/**
 * <p>Add/subtract score area in result confirmation.
 */
public final class ConfirmAddSubAreaEdit extends BaseConfirmAreaEdit {
    private static final String[] NUMBER_FIELDS = new String[]{
            AssessScoreAbbrEnum.IES.getCode(),
            "subscoremin",
            "addscoremax"
    };
    /**
     * The set is read-only; only indctrname can be shown or renamed by the area configuration.
     */
    private static final Set<String> CONFIG_FIELDS = Collections.unmodifiableSet(Arrays.stream(
            new String[]{
                    "indctrname"
            }).collect(Collectors.toSet()));

    @Override
    protected DynamicObject getAreaConfig(Long confId) {
        // A new application service is created on each call.
        AssessActivityApplicationService ACTIVITY_SERVICE = new AssessActivityApplicationService();
        return ACTIVITY_SERVICE.queryPlusMinusConfigByPk(confId);
    }

    @Override
    protected void customHandle(DynamicObject conf) {
        super.customHandle(conf);
        super.entryEntityCommonHandle(conf, NUMBER_FIELDS, CONFIG_FIELDS);
    }

    @Override
    protected String getEvalDialogViewNumber() {
        return "epa_confirm_addsubareatpl";
    }
}
