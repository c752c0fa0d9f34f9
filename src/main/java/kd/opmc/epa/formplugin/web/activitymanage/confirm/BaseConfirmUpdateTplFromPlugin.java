/*
 * Base of the dialogs that set a confirmed result of one evaluation object (update result, end
 * confirm). They are opened from the confirming list with the custom parameters "actevalobj",
 * "activity", "sscore" and "levelSeq" (the current confirmed score and level seq), "cfloplevel.id"
 * and "cfsopscoresystem.id" (as texts) and "cfsopsource". On creation the score limits of the
 * activity are cached, the level combo is filled from the object's level scheme and the current
 * result is shown; a typed score picks its level. Before "confirm" the subclass's validate()
 * is asked; subclasses call mustInputValidate themselves.
 */
package kd.opmc.epa.formplugin.web.activitymanage.confirm;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FieldTip;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.common.constants.PerformSummaryConstants;
import kd.opmc.epa.common.enums.activitymanage.AssessScoreAbbrEnum;
import kd.opmc.epa.formplugin.web.activitymanage.confirm.utils.ScoreAndLevelUtils;

/**
 * 确认-修改结果模板基类
 */
public abstract class BaseConfirmUpdateTplFromPlugin extends AbstractBasePlugIn {

    protected static final String SCORE_FIELD = "scorefield";
    protected static final String LEVEL_FIELD = "levelfield";
    /**
     * Key of the only operation that runs the subclass's validate() in beforeDoOperation; every
     * other operation passes through unchecked.
     */
    private static final String CONFIRM = "confirm";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
        // 缓存评分上下限、考核表等（ScoreAndLevelUtils.cacheScoreConfig）
        ScoreAndLevelUtils.cacheScoreConfig(this.getView(), activityId);
        // The combo items must be set up before initScoreAndLevel writes the current level seq
        // into the level field.
        this.initScoreAndLevelStyle();
        this.initScoreAndLevel();
        // The setValue calls in initScoreAndLevel mark the model as changed. Without this reset,
        // closing the untouched dialog would raise the discard prompt from ListUtils.beforeClosed.
        this.getModel().setDataChanged(false);
    }

    /**
     * 确认等级下拉框取评估对象的确认等级方案（值为等级序号）；无等级方案时隐藏
     */
    protected void initScoreAndLevelStyle() {
        FieldEdit score = this.getControl(SCORE_FIELD);
        score.setMustInput(true);
        // 0 means the object has no confirm level plan. The level field is then hidden and is
        // never required.
        long perfLevelId = this.getLongParam("cfloplevel.id");
        Map<String, String> seqNameMap = perfLevelId == 0L ? Collections.emptyMap()
                : ScoreAndLevelUtils.getPerfLevelEntryMapByPerfLevelIds(Collections.singletonList(perfLevelId), "seq",
                        "levelname").getOrDefault(perfLevelId, Collections.emptyMap());
        if (seqNameMap.isEmpty()) {
            this.getView().setVisible(Boolean.FALSE, LEVEL_FIELD);
            return;
        }
        List<ComboItem> combos = new ArrayList<>(seqNameMap.size());
        // Sorts by the numeric value of the seq so that, for example, "2" comes before "10"; plain
        // text order would put "10" first. Each item's value is the seq text, so the level field
        // stores a seq, not a name.
        seqNameMap.entrySet().stream().sorted(Map.Entry.comparingByKey((a, b) -> Integer.compare(Integer.parseInt(a), Integer.parseInt(b))))
                .forEach(entry -> combos.add(new ComboItem(new LocaleString(entry.getValue()), entry.getKey())));
        ComboEdit level = this.getControl(LEVEL_FIELD);
        level.setComboItems(combos);
        level.setMustInput(true);
    }

    /**
     * 显示评估对象当前的确认得分、等级；先设得分，给出的等级不被得分算出的等级覆盖
     */
    protected void initScoreAndLevel() {
        Object score = this.getView().getFormShowParameter().getCustomParam("sscore");
        // Going through String.valueOf lets the parameter arrive as any number type or as text.
        // For example, 85.5 becomes BigDecimal 85.5, and a missing score clears the field.
        this.getModel().setValue(SCORE_FIELD, score == null ? null : new BigDecimal(String.valueOf(score)));
        // When "levelSeq" is absent, this sets null. That clears any level the score change has
        // just computed.
        this.getModel().setValue(LEVEL_FIELD, this.getView().getFormShowParameter().getCustomParam("levelSeq"));
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if (SCORE_FIELD.equals(e.getProperty().getName())) {
            // Only the first entry of the change set is used. Its new value is cast to BigDecimal.
            this.scoreFieldChangeHandle((BigDecimal) e.getChangeSet()[0].getNewValue());
        }
    }

    /**
     * 得分在评分上下限内时按评分体系、等级方案算出等级，超出时清空并提示
     */
    private void scoreFieldChangeHandle(BigDecimal newScore) {
        // Clearing the score ends here. This includes the re-entry caused by setting null after an
        // out-of-range score, so that reset does not recurse.
        if (newScore == null) {
            return;
        }
        String maxscore = this.getPageCache().get("maxscore");
        String minscore = this.getPageCache().get("minscore");
        // The limits come from the page cache filled by cacheScoreConfig. An empty or missing
        // entry falls back to the default constants.
        BigDecimal maxScore = HRStringUtils.isEmpty(maxscore) ? PerformSummaryConstants.MAX_SCORE_BIG : new BigDecimal(maxscore);
        BigDecimal minScore = HRStringUtils.isEmpty(minscore) ? PerformSummaryConstants.MIN_SCORE_BIG : new BigDecimal(minscore);
        String cfSopSource = (String) this.getView().getFormShowParameter().getCustomParam("cfsopsource");
        // 得分来源为MPSOP或CSOP时，使用默认的分值范围
        if (HRStringUtils.equalsIgnoreCase(cfSopSource, AssessScoreAbbrEnum.MPSOP.getCode())
                || HRStringUtils.equalsIgnoreCase(cfSopSource, AssessScoreAbbrEnum.CSOP.getCode())) {
            maxScore = PerformSummaryConstants.MAX_SCORE_BIG;
            minScore = PerformSummaryConstants.MIN_SCORE_BIG;
        }
        // Both bounds are inclusive. For example, with limits 0 and 100, a score of 100 is kept
        // and 100.5 is cleared.
        if (newScore.compareTo(minScore) < 0 || newScore.compareTo(maxScore) > 0) {
            this.getModel().setValue(SCORE_FIELD, null);
            // stripTrailingZeros shows limits without padding. For example, 100.00 appears as
            // "100".
            this.getView().showErrorNotification(ResManager.loadKDString("已超出评估表评分限制范围：{0}~{1}。",
                    "BaseConfirmUpdateTplFromPlugin_0", "opmc-epa-formplugin",
                    minScore.stripTrailingZeros().toPlainString(), maxScore.stripTrailingZeros().toPlainString()));
            return;
        }
        long perfLevelId = this.getLongParam("cfloplevel.id");
        long scoreSystemId = this.getLongParam("cfsopscoresystem.id");
        // A level is calculated only when both the level plan and the score system are known.
        // Otherwise the level field keeps its value.
        if (perfLevelId != 0L && scoreSystemId != 0L) {
            this.getModel().setValue(LEVEL_FIELD, ScoreAndLevelUtils.calculateLevel(scoreSystemId, perfLevelId, newScore));
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (!CONFIRM.equals(((AbstractOperate) args.getSource()).getOperateKey())) {
            return;
        }
        // A null or empty message means the check passed. Any text cancels the operation and is
        // shown as an error.
        String errorMsg = this.validate();
        if (HRStringUtils.isNotEmpty(errorMsg)) {
            this.getView().showErrorNotification(errorMsg);
            args.setCancel(true);
        }
    }

    /**
     * 确认前校验评估对象的状态，通过时返回空
     */
    protected abstract String validate();

    /**
     * 得分必填；有等级方案时等级必填
     *
     * @param levelKey 等级字段的名称（带引号），用于提示
     */
    protected void mustInputValidate(BeforeDoOperationEventArgs args, String levelKey) {
        // An operation already cancelled, for example by validate() failing in beforeDoOperation,
        // gets no further tips.
        if (args.isCancel()) {
            return;
        }
        // Both checks run independently, so a missing score and a missing level can be reported
        // together.
        if (this.getModel().getValue(SCORE_FIELD) == null) {
            this.getView().showFieldTip(new FieldTip(FieldTip.FieldTipType.Error, SCORE_FIELD,
                    ResManager.loadKDString("值不能为空", "BaseConfirmUpdateTplFromPlugin_1", "opmc-epa-formplugin")));
            args.setCancel(true);
        }
        // The level is required only when a level plan exists, which matches the combo being
        // hidden otherwise.
        if (this.getLongParam("cfloplevel.id") != 0L && HRStringUtils.isEmpty((String) this.getModel().getValue(LEVEL_FIELD))) {
            this.getView().showErrorNotification(ResManager.loadKDString("请填写{0}。", "BaseConfirmUpdateTplFromPlugin_2",
                    "opmc-epa-formplugin", levelKey));
            args.setCancel(true);
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Always checks for changes, so edits to score or level lead to the discard question
        // answered in confirmCallBack.
        ListUtils.beforeClosed(e, this.getView(), this, true);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        // On Yes, the changed flag is cleared first, so the close re-enters beforeClosed and is no
        // longer cancelled. Any other answer leaves the dialog open.
        if (e.getResult() == MessageBoxResult.Yes) {
            this.getModel().setDataChanged(false);
            this.getView().close();
        }
    }

    /**
     * 以文本或数字传入的id，未传为0
     */
    private long getLongParam(String key) {
        Object value = this.getView().getFormShowParameter().getCustomParam(key);
        // A value such as "123" or 123L gives 123. A null or empty value gives 0, the "not passed"
        // marker tested by the callers.
        return value == null || HRStringUtils.isEmpty(String.valueOf(value)) ? 0L : Long.parseLong(String.valueOf(value));
    }
}
