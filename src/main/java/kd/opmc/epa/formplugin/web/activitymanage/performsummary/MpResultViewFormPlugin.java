/*
 * Shows one evaluation object's performance summary when the form binds its data. beforeBindData
 * loads the object named by the actObjId parameter and resolves its summary rule. It then fills
 * the header labels, the per-period entry grid and the rule tip, in that order. Scores in both the
 * header and the grid pass through setDataScale, which rounds them by the activity's summary
 * decimal settings. Grid rows come from the object's stored result records, and their proportions
 * are looked up in the rule's weight entries.
 */
package kd.opmc.epa.formplugin.web.activitymanage.performsummary;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.hr.hbp.common.util.HRImageUrlUtil;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.domain.activitymanage.enums.ScalaTypeEnum;
import kd.opmc.epa.business.domain.perfsumcal.entity.PerfSumResultSetBo;
import kd.opmc.epa.common.enums.activitymanage.ErDealRuleEnum;
import kd.opmc.epa.common.enums.activitymanage.MpModeEnum;

/**
 * 绩效结果查看插件
 */
public final class MpResultViewFormPlugin extends HRDataBaseEdit {

  @Override
  public void beforeBindData(EventObject e) {
    super.beforeBindData(e);

    Long objId = (Long) this.getView().getFormShowParameter().getCustomParam("actObjId");

    ActEvalObjManageApplicationService actEvalObjManageApplicationService = new ActEvalObjManageApplicationService();
    DynamicObject actEvalObj = actEvalObjManageApplicationService.queryByPkValue(objId);

    // 优先取实际汇总规则，否则取考核活动的汇总规则
    DynamicObject mprule = actEvalObj.getDynamicObject("mprealrule") != null ? actEvalObj.getDynamicObject("mprealrule") : actEvalObj.getDynamicObject("activity").getDynamicObject("mprule");
    if (mprule == null) {
      return;
    }

    // Reloads the rule by its key so that its entry weights, mode, formula and erdealrule are all
    // available to the three fill steps.
    DynamicObject rule = actEvalObjManageApplicationService.queryMpRuleByPkValue(mprule.getPkValue());
    this.setPersonInfo(actEvalObj, rule);
    this.addEntryData(actEvalObj, rule);
    this.setTips(rule);
  }

  // 设置个人信息
  private void setPersonInfo(DynamicObject actEvalObj, DynamicObject rule) {
    // 头像
    Image headSculpture= this.getView().getControl("headsculpture");
    headSculpture.setUrl(HRImageUrlUtil.getImageFullUrl(actEvalObj.getString("employee.headsculpture")));
    // 绩效档案和员工
    Long perffile = actEvalObj.getLong("perffilev.id");
    Long employee = actEvalObj.getLong("employee.id");
    this.getModel().setValue("perffile", perffile);
    this.getModel().setValue("employee", employee);
    // 绩效组
    String group = actEvalObj.getString("assgroup.name");
    Label assessgroup = this.getControl("assessgroup");
    assessgroup.setText(group);
    // 汇总得分/汇总等级
    BigDecimal mpsop = actEvalObj.getBigDecimal("mpsop");
    // Example: an mpsop of 85.456, with accuracy 2 and a rounding type that rounds half up, is
    // shown as 85.46.
    mpsop = setDataScale(actEvalObj, mpsop);
    String mpSopStr = (mpsop == null) ? "" : mpsop.toPlainString();
    String mplop = actEvalObj.getString("mplop");
    String score;
    // With a level, the label reads score, then "/", then the level mapped through the activity's
    // workflow and assessment form. Without a level, it shows the score alone.
    if (StringUtils.isNotBlank(mplop)) {
      // 工作流ID
      long flowId = actEvalObj.getLong("activity.perfworkflow.id");
      // 评估表单ID
      long assessFormId = actEvalObj.getLong("activity.assessform.id");

      ActEvalObjManageApplicationService actEvalObjManageApplicationService = new ActEvalObjManageApplicationService();
      String mplopStr = actEvalObjManageApplicationService.mplopMapping(flowId,assessFormId,mplop);
      score = mpSopStr + "/" + mplopStr;
    } else {
      score = mpSopStr;
    }
    Label scoreLabel = this.getControl("score");
    scoreLabel.setText(score);

    // 年度绩效结果
    String mpformula = rule.getString("mpformula");
    Label yearresultLabel = this.getControl("yearresult");
    yearresultLabel.setText(mpformula);
  }

  // 插入分录的数据
  private void addEntryData(DynamicObject actEvalObj, DynamicObject rule) {
    AbstractFormDataModel model = (AbstractFormDataModel) getModel();
    // The rows are built in init mode, between beginInit and endInit. updateView then pushes the
    // finished entry to the client.
    model.beginInit();

    TableValueSetter setter = new TableValueSetter();
    this.dealWithSetter(setter, actEvalObj, rule);
    // Clears existing rows first so that binding again does not duplicate them.
    model.deleteEntryData("entryentity");
    model.batchCreateNewEntryRow("entryentity", setter);

    model.endInit();
    this.getView().updateView("entryentity");
  }

  private void dealWithSetter(TableValueSetter setter, DynamicObject actEvalObj, DynamicObject rule) {
    // The field order declared here must match the value order in each addRow call below.
    setter.addField("period", new Object[0]);
    setter.addField("timetag", new Object[0]);
    setter.addField("adminorg", new Object[0]);
    setter.addField("position", new Object[0]);
    setter.addField("job", new Object[0]);
    setter.addField("joblevel", new Object[0]);
    setter.addField("jobseq", new Object[0]);
    setter.addField("result", new Object[0]);
    setter.addField("proportion", new Object[0]);
    setter.addField("number", new Object[0]);

    // This is the object's own mprule, not the rule parameter. It only decides the weight-key
    // prefix below.
    DynamicObject mprule = actEvalObj.getDynamicObject("mprule");
    ActEvalObjManageApplicationService actEvalObjManageApplicationService = new ActEvalObjManageApplicationService();
    DynamicObject[] mpResults = actEvalObjManageApplicationService.queryMpResultByObjId(actEvalObj.getLong("id"));

    DynamicObjectCollection cols = rule.getDynamicObjectCollection("entryentity");
    // Keys join a calc item id and a time tag, for example 1001 and "Q1" give "1001Q1". When keys
    // collide, the first weight is kept.
    Map<String, BigDecimal> timeTagMap = cols.stream().collect(Collectors.toMap(dy -> dy.getLong("calcitem.id") + dy.getString("timetag"), dy -> dy.getBigDecimal("weight"), (k1, k2) -> k1));

    String mpmode = rule.getString("mpmode");

    for (DynamicObject dy : mpResults) {
      DynamicObject perffile = dy.getDynamicObject("perffile");
      String adminorg = perffile.getString("affiliateadminorg.name");
      String position = perffile.getString("position.name");
      String job = perffile.getString("job.name");
      String jobLevel = perffile.getString("joblevel.name");
      String jobSeq = perffile.getString("jobseq.name");

      // 绩效得分/绩效等级
      BigDecimal sop = dy.getBigDecimal("sop");
      // Each result row triggers its own settings query inside setDataScale.
      sop = setDataScale(actEvalObj, sop);
      String sopStr = (sop == null) ? "" : sop.toPlainString();
      String lop = dy.getString("lop");
      String mappingResult = actEvalObjManageApplicationService.getMappingResultByMplop(dy.getLong("perfleve.id"), lop);
      // The grid joins score and mapped level with "|", while the header label uses "/".
      String result = StringUtils.isEmpty(lop) ? sopStr : sopStr + "|" + mappingResult;

      // 比例
      BigDecimal proportion = null;
      // 非平均值加权时才有比例
      if (!MpModeEnum.AVG_WEIGHT.getCode().equals(mpmode)) {
        Object pkValue = dy.getPkValue();
        String timetag = dy.getString("timetag");
        // 规则为空时以0作为键的前缀
        String key = (mprule == null) ? 0 + timetag : pkValue + timetag;
        if (timeTagMap.get(key) != null) {
          // Rounding is half up, so 0.125 becomes 0.13 and 0.3333 becomes 0.33.
          proportion = timeTagMap.get(key).setScale(2, RoundingMode.HALF_UP); // 比例保留2位小数
        }
      }
      setter.addRow(new Object[]{dy.getString("period"), dy.getString("timetag"), adminorg, position, job, jobLevel, jobSeq, result, proportion, dy.getString("number")});
    }
  }


  // 结果汇总  设置结果汇总时的提示信息
  private void setTips(DynamicObject rule) {
    // 处理提示信息
    String erdealrule = rule.getString("erdealrule");
    // The looked-up enum supplies both the stored code and the field name used to fetch the tip
    // text.
    ErDealRuleEnum ruleEnum = ErDealRuleEnum.getRuleByCode(erdealrule);
    this.getModel().setValue("erdealrule", ruleEnum.getCode());
    String field = ruleEnum.getField();
    DynamicObject dy = this.getModel().getDataEntity();
    AssessActivityApplicationService service = new AssessActivityApplicationService();
    // The tip text is built from the epa_mpruleset entity using the current form data entity,
    // which already holds the erdealrule set just above.
    String tipContent = service.getTips("epa_mpruleset", field, dy);
    // When the text is blank, the tip control keeps its existing metadata.
    if (StringUtils.isNotBlank(tipContent)) {
      Map<String, Object> props = new HashMap<>(16);
      Tips tips = new Tips();
      tips.setType("text");
      tips.setContent(new LocaleString(tipContent));
      props.put("tips", tips);
      this.getView().updateControlMetadata("tip", props);
    }
  }


  /**
   * 描述:按绩效汇总环节设置的小数位数和舍入类型处理数据
   *
   * @return java.math.BigDecimal
   */
  private BigDecimal setDataScale(DynamicObject actEvalObj, BigDecimal value) {
    // A null value stays null, and callers turn it into an empty string.
    if (value == null) {
      return null;
    }
    long activityId = actEvalObj.getLong("activity.id");
    //获取小数点位数
    ActEvalObjManageApplicationService actEvalObjManageApplicationService = new ActEvalObjManageApplicationService();
    PerfSumResultSetBo bo = actEvalObjManageApplicationService.getScale(activityId);
    String numAccuracy = bo.getNumAccuracy();
    String scaleType = bo.getScaleType();
    // Rounding applies only when both accuracy and scale type are set. Otherwise the value is
    // returned at its stored scale.
    if (StringUtils.isNotBlank(numAccuracy) && StringUtils.isNotBlank(scaleType)) {
      value = value.setScale(Integer.parseInt(bo.getNumAccuracy()), ScalaTypeEnum.get(bo.getScaleType()).getType());
    }
    return value;
  }
}
