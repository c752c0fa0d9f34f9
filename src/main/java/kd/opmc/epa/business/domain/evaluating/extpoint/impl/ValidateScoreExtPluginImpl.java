/*
 * Default score-range validation hook. When the evaluation page's custom parameters allow a score
 * both above the upper limit and below the lower limit, it turns score validation off. In every
 * other case it leaves the argument as it was.
 */
package kd.opmc.epa.business.domain.evaluating.extpoint.impl;

import kd.bos.form.FormShowParameter;
import kd.sdk.opmc.epa.business.extpoint.ValidateScoreExtPlugin;
import kd.sdk.opmc.epa.business.extpoint.args.ValidateScoreEventArgs;

/**
 * 评分范围校验扩展点的默认实现：考核表既允许超出上限又允许超出下限时（评估页面参数 allowexceedupper、
 * allowexceedlower），不再校验录入的分数
 */
public class ValidateScoreExtPluginImpl implements ValidateScoreExtPlugin {

    @Override
    public void onValidateScore(ValidateScoreEventArgs args) {
        // With no view there are no page parameters to read, so the default validation setting
        // stands.
        if (args.getView() == null) {
            return;
        }
        FormShowParameter parameter = args.getView().getFormShowParameter();
        // Only a Boolean TRUE counts; a missing parameter, or the string "true", leaves the flag
        // false.
        boolean allowExceedUpper = Boolean.TRUE.equals(parameter.getCustomParam("allowexceedupper"));
        boolean allowExceedLower = Boolean.TRUE.equals(parameter.getCustomParam("allowexceedlower"));
        if (allowExceedUpper && allowExceedLower) {
            args.setValidateScore(false);
        }
    }
}
