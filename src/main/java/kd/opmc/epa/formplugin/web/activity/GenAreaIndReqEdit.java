/*
 * Edits one indicator-type requirement row in a child form opened from a parent area page. On new
 * data it copies the instance id, the row sequence and a score-visibility flag from the opener's
 * custom parameters. On save it first asks the activity service to validate the indicator type for
 * the instance. It then adds the scores of the parent's other indreqentity rows to this row's
 * score and checks the total against the parent's area score and then against the cached maximum
 * score. Either failure cancels the save and shows a notification; after binding, a tip is loaded
 * for the scoretype field.
 */
package kd.opmc.epa.formplugin.web.activity;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.Tips;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;

/**
 * 产生考核区域类型单据页面插件
 */
public final class GenAreaIndReqEdit extends HRDataBaseEdit {
    @Override
    public void afterCreateNewData(final EventObject e) {
        super.afterCreateNewData(e);
        final FormShowParameter parameter = this.getView().getFormShowParameter();
        // These custom parameters must be put on the show parameter by the opener; the count
        // passed as indReqSize becomes this row's entryseq.
        final Long instanceId = (Long) parameter.getCustomParam("instanceid");
        this.getModel().setValue("instanceid", instanceId);

        final Integer indReqSize = (Integer) parameter.getCustomParam("indReqSize");
        this.getModel().setValue("entryseq", indReqSize);

        final Boolean isAllowEval = (Boolean) parameter.getCustomParam("isAllowEval");
        // The score field is shown only when the opener passes isAllowEval as true.
        this.getView().setVisible(isAllowEval, "score");
    }

    @Override
    public void beforeDoOperation(final BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        final AbstractOperate op = (AbstractOperate) args.getSource();
        final String operateKey = op.getOperateKey();
        // Only the save operation is validated; every other operation passes through untouched.
        if (!HRStringUtils.equals("save", operateKey)) {
            return;
        }

        final DynamicObject indicatorType = this
            .getModel()
            .getDataEntity()
                .getDynamicObject("indicatortype");
        final Long instanceId = (Long) this.getModel().getValue("instanceid");
        final AssessActivityApplicationService service = new AssessActivityApplicationService();
        final String validateMsg = service.validateAssessTableIndicatorReq(instanceId, indicatorType);
        // A non-empty message from the service means the indicator type is rejected for this
        // instance.
        if (!HRStringUtils.isEmpty(validateMsg)) {
            this.getView().showErrorNotification(validateMsg);
            args.setCancel(true);
        }

        // Score validation still runs after a cancel above, so a rejected save can show a second
        // notification.
        this.validateScore(args);
    }

    /**
     * 分值验证（描述：按指标类型产生的区域和允许录入时，所有指标类型的分值总和不能超过评分制区域分值）
     */
    private void validateScore(final BeforeDoOperationEventArgs args) {
        // The maximum score is read as a string from the parent view's page cache, so the parent
        // must put it there before this form saves.
        final String maxScoreOfSystemStr =
            this.getView().getParentView().getPageCache().get("maxScoreOfSystem");
        final BigDecimal maxScoreOfSystem = new BigDecimal(maxScoreOfSystemStr);
        final BigDecimal areaScore =
            (BigDecimal) this.getView().getParentView().getModel().getValue("areascore");
        final DynamicObjectCollection indicatorEntry = this.getView().getParentView().getModel().getEntryEntity("indreqentity");
        final Long pkValue = (Long) this.getModel().getDataEntity().getPkValue();
        // The row whose primary key equals this entity's key is skipped, so an edited row's old
        // score is not counted twice, and null scores count as zero. Example: other rows 30, 40
        // and null plus this score 35 give 105, which fails against an area score of 100.
        final BigDecimal currentSum = indicatorEntry.stream().filter(Objects::nonNull).filter(indicator -> !indicator.getPkValue().equals(pkValue)).map(indicator -> {
            if (indicator.getBigDecimal("score") == null) {
                return BigDecimal.ZERO;
            } else {
                return indicator.getBigDecimal("score");
            }
        }).reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal indicatorScore = (BigDecimal) this.getModel().getValue("score");
        indicatorScore = indicatorScore == null ? BigDecimal.ZERO : indicatorScore;

        // The area check comes first; the maximum-score check runs only when it passes, so at most
        // one of the two messages appears.
        if (currentSum.add(indicatorScore).compareTo(areaScore) > 0) {
            args.setCancel(true);
            this.getView().showErrorNotification(ResManager.loadKDString("设置的指标类型分值不能超过区域分值",
                "GenAreaIndReqEdit_0", "opmc-epa-formplugin", new Object[0]));
            return;
        } else {
            this.validateMaxScoreSystem(args, maxScoreOfSystem, currentSum, indicatorScore);
        }
    }

    private void validateMaxScoreSystem(final BeforeDoOperationEventArgs args, final BigDecimal maxScoreOfSystem,
        final BigDecimal currentSum, final BigDecimal indicatorScore) {
        // Example: a total of 105 against a maximum of 100 cancels the save, and the maximum is
        // put into the message.
        if (currentSum.add(indicatorScore).compareTo(maxScoreOfSystem) > 0) {
            args.setCancel(true);
            this.getView().showErrorNotification(ResManager.loadKDString("设置的指标类型分值不能超过分制最高基准分{0}",
                "GenAreaIndReqEdit_1", "opmc-epa-formplugin", new Object[] {maxScoreOfSystem}));
            return;
        }
    }

    @Override
    public void afterBindData(final EventObject e) {
        super.afterBindData(e);

        // 初始化tips属性
        this.initTips();
    }

    private void initTips() {
        this.setTips("scoretype");

    }

    /**
     * Looks up tip text for form epa_genareaindreq and the given field key from the bound entity.
     * A blank result leaves the control unchanged; otherwise a plain-text tip is pushed to the
     * control with the same key.
     */
    private void setTips(final String key) {
        final DynamicObject dy = this.getModel().getDataEntity();
        final AssessActivityApplicationService service = new AssessActivityApplicationService();
        final String tipContent = service.getTips("epa_genareaindreq", key, dy);
        if (StringUtils.isNotBlank(tipContent)) {
            final Map<String, Object> props = new HashMap<>(16);
            final Tips tips = new Tips();
            tips.setType("text");
            tips.setContent(new LocaleString(tipContent));
            props.put("tips", tips);
            this.getView().updateControlMetadata(key, props);
        }
    }
}
