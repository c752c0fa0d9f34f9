/*
 * Fills a read-only page that confirms the results of one evaluated employee. It sets labels for
 * the employee and the activity in the header. On the analysis tab it embeds one view-only
 * sub-form for each evaluation area, shows a summary area with score and performance-level labels,
 * and decides whether the approval-flow block is visible. Subclasses call these helpers from
 * afterBindData. They read the bound data entity plus a rule object that the subclass loads and
 * passes in. Every label is written through setLabelText, and hiding is done with setVisible
 * calls.
 */
package kd.opmc.epa.formplugin.web.activitymanage.confirm;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.Tips;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.field.ComboItem;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.control.HRFlexPanelAp;
import kd.hr.hbp.common.util.HRImageUrlUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.evaluating.ActEvalObjDetailApplicationService;
import kd.opmc.epa.common.enums.activitymanage.AreaRegEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessScoreAbbrEnum;
import kd.opmc.epa.formplugin.web.activitymanage.confirm.info.mp.MpInfoHelper;

/**
 * <p>
 * 确认结果-SOP/KPI考核 基类.
 */
public class ConfirmEvalRecordBaseEdit extends HRDataBaseEdit {

  // 确认结果单据标志位
  private static final String IS_FROM_CONFIRM = "isFromConfirm";

  /**
   * Reads employee values through dotted paths on the bound entity. The admin org and the position
   * are each hidden together with their separator line when the value is null. The position is
   * also hidden when the set that ListUtils returns for 1L contains "position".
   */
  protected void setEmployeeInfo() {
    DynamicObject evalObj = this.getView().getModel().getDataEntity();
    // 人员头像
    Image headSculpture = this.getView().getControl("headsculpture");
    // The stored head-sculpture path is turned into a full image URL by HRImageUrlUtil before it
    // is given to the image control.
    headSculpture.setUrl(HRImageUrlUtil.getImageFullUrl(evalObj.getString("employee.headsculpture")));
    // 人员姓名
    this.setLabelText("name", evalObj.getString("employee.name"));
    // 人员工号
    this.setLabelText("number", evalObj.getString("employee.empnumber"));
    // 人员行政组织
    String adminorgName = evalObj.getString("perffilev.adminorg.name");
    if (adminorgName != null) {
      this.setLabelText("adminorg", adminorgName);
    } else {
      this.getView().setVisible(Boolean.FALSE, new String[] {"adminorg", "adminorgline"});
    }
    // 人员现任岗位
    String positonName = evalObj.getString("perffilev.position.name");
    Set<String> showAreaNotShowFieldSet = ListUtils.getShowAreaNotShowFieldSet(this.getView(), 1L);
    if (positonName != null  && !showAreaNotShowFieldSet.contains("position")) {
      this.setLabelText("position", positonName);
    } else {
      this.getView().setVisible(Boolean.FALSE, new String[] {"position", "positionline"});
    }
  }

  /**
   * Acts only when assessFormDyn is null. In that case it clears the tips property of the "name"
   * field on the client through IClientViewProxy. A non-null argument changes nothing.
   */
  protected void employeeAreaTplHiddenWhileNoAssessForm(DynamicObject assessFormDyn) {
    if (assessFormDyn == null) {

      IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
      clientViewProxy.setFieldProperty("name", "tips", null);
    }
  }

  /**
   * 设置活动页签信息.
   */
  protected void setActivityInfo() {
    // The entity must reference an activity, because the next lines dereference it without a null
    // check.
    DynamicObject activityDy = this.getModel().getDataEntity().getDynamicObject("activity");
    this.setLabelText("activitynamelab", activityDy.getString("name"));
    this.setLabelText("periodlab", activityDy.getString("period"));
    // The assgroup reference is required as well, and its name is taken in the current locale.
    this.setLabelText("assgrouplab",
        this.getModel().getDataEntity().getDynamicObject("assgroup").getLocaleString("name").getLocaleValue());
  }

  /**
   * 设置标签值.
   *
   * @param label 标签名称
   * @param text 标签文本
   */
  protected void setLabelText(String label, String text) {
    // A key with no matching control on the current layout is skipped silently. This lets callers
    // pass keys that a given form does not contain.
    Label activityNameLab = this.getControl(label);
    if (activityNameLab != null) {
      activityNameLab.setText(text);
    }
  }

  /**
   * 分析页签【评价区域】
   */
  protected void showAreaEvaluationView(DynamicObject assessformDy){
    DynamicObjectCollection areaEntry = this.getModel().getEntryEntity("areaentry");
    // With no area rows the method returns before building the container, so no sub-forms are
    // opened and no metadata is sent.
    if(areaEntry == null || areaEntry.size() == 0){
      return;
    }
    // Area rows are keyed by area config id. If two rows share an id, the later row wins; for
    // example, two rows with areaconf 7 keep the second row.
    Map<Long, DynamicObject> areaInsMap = areaEntry.stream().collect(
        Collectors.toMap(areaIns -> areaIns.getLong("areaconf"), Function.identity(), (v1, v2) -> v2));

    // Column container that receives one child panel per displayed area. It is sent to the client
    // only once, after the loop.
    FlexPanelAp assTableFlex =
            new HRFlexPanelAp.Builder("asstableap")
                    .setDirection("column")
                    .setAlignItems("stretch")
                    .setJustifyContent("flex-start")
                    .setWrap(false)
                    .setGrow(0)
                    .setShrink(0)
                    .build();
    DynamicObjectCollection areaConfEntry = assessformDy.getDynamicObjectCollection("areaconfentry");
    Set<Long> notShowAreaSet = ListUtils.getNotShowAreaSet(getView());
    ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
    // Latest custom-area records for this evaluated object, keyed by area config id. The entry
    // under key 0L is used as the fallback when a config has no record of its own.
    Map<Long, DynamicObject> areaConfRecordMap = APP_SERVICE.queryLastestCustomAreaRecordByEvalObjId((Long) this.getModel().getDataEntity().getPkValue());
    // The loop index goes into the child key. Keys therefore stay unique and follow config row
    // order even when rows are skipped; if rows 0 and 2 are shown, the keys are asstableap0 and
    // asstableap2.
    for (int i = 0; i < areaConfEntry.size(); i++) {
      DynamicObject areaConf =  areaConfEntry.get(i);
      DynamicObject areaReg = areaConf.getDynamicObject("areareg");
      Long areaRegId = areaReg.getLong("id");
      AreaRegEnum areaRegEnum = AreaRegEnum.get(areaRegId);
      Long areaInstanceId;
      // A custom area takes its instance id from the primary key of the matching record. Every
      // other area takes it from the areains column of the area row with the same config id.
      if (areaRegEnum == AreaRegEnum.CUSTOM_AREA) {
        DynamicObject customAreaEval = areaConfRecordMap.get(areaConf.getLong("areaconf"));
        if (!ObjectUtils.isEmpty(customAreaEval)) {
          areaInstanceId = (Long) customAreaEval.getPkValue();
        } else {
          customAreaEval = areaConfRecordMap.get(0L);
          // 未参加输入模板的考核评价对象，不产生评价区域记录，也不显示该模板页面
          if (ObjectUtils.isEmpty(customAreaEval)) {
            continue;
          }
          areaInstanceId = (Long) customAreaEval.getPkValue();
        }
      } else {
        // Relies on every non-custom config having a matching row in areaentry.
        DynamicObject areaIns = areaInsMap.get(areaConf.getLong("areaconf"));
        areaInstanceId = areaIns.getLong("areains");
      }
      // The page id from the enum serves three purposes: the form to open, the entity checked for
      // existence, and the close-callback id.
      String formId = areaRegEnum.getEvalConfirmPageId();
      // An area whose instance has no detail row is not embedded. The hidden-area check below
      // applies only to areas that pass this test.
      if (isAreaInstanceMissing(formId, areaInstanceId)) {
        continue;
      }
      // 跳过隐藏的区域
      if (notShowAreaSet.contains(areaConf.getLong("areaconf"))) {
        continue;
      }
      String assTableItem = "asstableap" + i;
      FlexPanelAp tableItemAp = new HRFlexPanelAp.Builder(assTableItem)
              .setShrink(0)
              .setGrow(0)
              .setBackColor("#ffffff")
              .build();
      assTableFlex.getItems().add(tableItemAp);

      // Each area opens in VIEW status inside its own child panel. It receives the config id, the
      // confirm flag, the permMap from this view's own show parameter, and the rule settings.
      BaseShowParameter showParameter = new BaseShowParameter();
      showParameter.setPkId(areaInstanceId);
      showParameter.setFormId(formId);
      showParameter.setStatus(OperationStatus.VIEW);
      showParameter.getOpenStyle().setShowType(ShowType.InContainer);
      showParameter.getOpenStyle().setTargetKey(assTableItem);
      showParameter.setCloseCallBack(new CloseCallBack(this, formId));
      showParameter.setCustomParam("confid", areaConf.getLong("areaconf"));
      showParameter.setCustomParam(IS_FROM_CONFIRM,Boolean.TRUE);
      showParameter.setCustomParam("permMap",getView().getFormShowParameter().getCustomParam("permMap"));
      setAssessFormParamInfo(assessformDy, showParameter);
      showParameter.setHasRight(true);
      this.getView().showForm(showParameter);
    }
    // Sends the container, now holding one child panel per shown area, to the client. The embedded
    // forms target those child keys.
    this.getView().updateControlMetadata(assTableFlex.getKey(), assTableFlex.createControl());
  }

  /**
   * Returns true only when the form's entity has an entryentity property and no entryentity is
   * found for the given instance id. Entities without that property always count as present.
   */
  private boolean isAreaInstanceMissing(String formId, Long areaInstanceId) {
    /*
     * 校验区域实例是否存在
     * 没有明细的区域，记录表不会取到 entryentity
     */
    HRBaseServiceHelper serviceHelper = HRBaseServiceHelper.create(formId);
    if (serviceHelper.generateEmptyDynamicObject().containsProperty("entryentity")) {
      DynamicObject tableItemDyn = serviceHelper.queryOne("entryentity", areaInstanceId);
      if (tableItemDyn == null) {
        return true;
      }
    }
    return false;
  }

  /**
   * 传考核规则参数.
   */
  protected void setAssessFormParamInfo(DynamicObject assessFormDy,BaseShowParameter showParameter){
    // The rule must reference a score system, because its id is read without a null check.
    showParameter.setCustomParam("ruleid",assessFormDy.getLong("id"));
    showParameter.setCustomParam("scorecalcway",assessFormDy.getString("scorecalcway"));
    showParameter.setCustomParam("evalway",assessFormDy.getString("evalway"));
    showParameter.setCustomParam("numaccuracy",assessFormDy.getString("numaccuracy"));
    showParameter.setCustomParam("scoresystem",assessFormDy.getDynamicObject("scoresystem").getLong("id"));
    showParameter.setCustomParam("scaletype",assessFormDy.getString("scaletype"));
    showParameter.setCustomParam("issupcalcsum",assessFormDy.getBoolean("issupcalcsum"));
    showParameter.setCustomParam("consistentwitharea",assessFormDy.getBoolean("consistentwitharea"));
  }


  /**
   * 分析页签【汇总区域】.
   */
  protected void showSumAreaView(DynamicObject assessformDy) {
    ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
    // Loads the summary config by the rule's sumconf id. Its isshowinflow flag drives the
    // visibility of both summary containers.
    DynamicObject sumConf = APP_SERVICE.querySumConfInfoById(assessformDy.getLong("sumconf"));
    boolean isShowInFlow = sumConf.getBoolean("isshowinflow");
    getView().setVisible(isShowInFlow, new String[]{"sumareaflex", "topsumareaap"});

    if (!isShowInFlow) {
      // When the summary is not shown, the method stops here. Labels, tooltip, score values and
      // the MP handling are then never set.
      return;
    }
    // 显示汇总区域名称
    String areacustname = sumConf.getString("areacustname");
    Label sumareanamelab = this.getControl("sumareanamelab");
    sumareanamelab.setText(areacustname);
    DynamicObjectCollection fieldInfos = sumConf.getDynamicObjectCollection("entryentity");
    boolean isExistOse = false;
    boolean isExistOle = false;
    // Scans the configured summary fields. The "ose" field captions labelap and the "ole" field
    // captions labelap1; a non-empty custom name replaces the field's own name. The two flags
    // record which fields exist and drive the hiding below.
    for (DynamicObject fieldInfo : fieldInfos) {
      DynamicObject filed = fieldInfo.getDynamicObject("areafield");
      String filedKey = filed.getString("number");
      String fieldCustName = fieldInfo.getString("fieldcustname");
      String fieldName =
              StringUtils.isEmpty(fieldCustName) ? filed.getString("name") : fieldCustName;
      if (HRStringUtils.equals("ose", filedKey)) {
        isExistOse = true;
        Label labelap = this.getControl("labelap");
        labelap.setText(fieldName);
      } else if (HRStringUtils.equals("ole", filedKey)) {
        isExistOle = true;
        Label labelap = this.getControl("labelap1");
        labelap.setText(fieldName);
      }
    }
    // 获取配置的描述，用于设置帮助提示
    String desc = sumConf.getString("description");
    // A tooltip is attached only when a description exists. It opens on hover to the right of
    // sumareanamelab, uses the area's custom name as its title, and shows the description inserted
    // into a localized template.
    if (HRStringUtils.isNotEmpty(desc)) {
      String content = ResManager
              .loadKDString("描述：{0}", "ConfirmEvalRecordBaseEdit_0", "opmc-epa-formplugin", desc);
      Map<String, Object> props = new HashMap<>(16);
      Tips tips = new Tips();
      tips.setTitle(new LocaleString(areacustname));
      tips.setTriggerType("hover");
      tips.setType("text");
      tips.setContent(new LocaleString(content));
      tips.setIconClassName("kdfont kdfont-gengduo2");
      tips.setPlace("right");
      props.put("tips", tips);
      this.getView().updateControlMetadata("sumareanamelab", props);
    }
    // 有无配置绩效等级
    DynamicObject sumperflevel = assessformDy.getDynamicObject("sumperflevel");
    // Without a performance level on the rule, all level (lop) parts of the summary are hidden.
    if (Objects.isNull(sumperflevel)) {
        getView().setVisible(Boolean.FALSE, new String[]{"bottomlopflex", "oseline", "toploplabel",
                "mposeline", "topmploplabel"});
    }
    Set<String> showAreaNotShowFieldSet = ListUtils.getShowAreaNotShowFieldSet(this.getView(), 5L);
    // 全局页面配置项是否展示
    if (showAreaNotShowFieldSet != null && showAreaNotShowFieldSet.contains("ole")) {
      getView().setVisible(Boolean.FALSE, new String[]{"bottomlopflex", "oseline", "toploplabel",
              "mposeline", "topmploplabel"});
    }
    if (showAreaNotShowFieldSet != null && showAreaNotShowFieldSet.contains("ose")) {
      getView().setVisible(Boolean.FALSE, new String[]{"bottomsopflex", "oseline", "topsoplabel",
              "mposeline", "topmpsoplabel"});
    }
    // 绩效考核规则有无配置，字段是否展示
    if (!isExistOse) {
      getView().setVisible(Boolean.FALSE,
          new String[]{"bottomsopflex", "oseline","topsoplabel",
                  "mposeline","topmpsoplabel"});
    }
    if (!isExistOle) {
      getView().setVisible(Boolean.FALSE,
          new String[]{"bottomlopflex", "oseline","toploplabel",
                  "mposeline","topmploplabel"});
    }
    // Recomputes the two hidden states, where ole also counts as hidden when no performance level
    // is configured. For example, a missing ole field together with ose in the not-shown set hides
    // both, so labelap3 and labelap4 are hidden as well.
    boolean oseHidden = !isExistOse
            || (showAreaNotShowFieldSet != null && showAreaNotShowFieldSet.contains("ose"));
    boolean oleHidden = !isExistOle
            || Objects.isNull(sumperflevel)
            || (showAreaNotShowFieldSet != null && showAreaNotShowFieldSet.contains("ole"));
    if (oseHidden && oleHidden) {
      getView().setVisible(Boolean.FALSE, new String[]{"labelap3", "labelap4"});
    }
    // 设置实得sop和ole
    setSopAndOle(assessformDy);
    //MPA 汇总区域template处理
    MpInfoHelper.topMpSumAreaApHandle(getView());
  }

  /**
   * 设置实得SOP和OLE.
   *
   * @param ruleDy 当前考核规则DY
   */
  protected void setSopAndOle(DynamicObject ruleDy) {

    // Bottom labels come from the SOP and LOP codes, top labels from FSOP and FLOP.
    BigDecimal fsop = (BigDecimal) this.getModel().getDataEntity()
            .getBigDecimal(AssessScoreAbbrEnum.FSOP.getCode());
    BigDecimal bottomSop =  (BigDecimal) this.getModel().getDataEntity()
            .getBigDecimal(AssessScoreAbbrEnum.SOP.getCode());
    String bottomLop =  this.getModel().getDataEntity().getString(AssessScoreAbbrEnum.LOP.getCode());

    ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
    // Level codes are turned into captions using the combo items of this rule. A code that matches
    // no item, or is null, becomes an empty string.
    List<ComboItem> perfLevelItems = APP_SERVICE.queryPerfLevelItemByRule((Long) ruleDy.getPkValue());
    ComboItem comboItem = perfLevelItems.stream()
            .filter(item -> HRStringUtils.equals(bottomLop, (String)item.getValue()))
            .findAny()
            .orElse(null);
    String bottomLopStr = comboItem == null ? "" : comboItem.getCaption().getLocaleValue();
    // Scores are shown without trailing zeros and in plain notation. For example, 85.500 becomes
    // "85.5" and 100.00 becomes "100" rather than "1E+2". A null score shows as empty.
    this.setLabelText("bottomsoplabel",bottomSop != null ? bottomSop.stripTrailingZeros().toPlainString() : "");
    this.setLabelText("bottomloplabel",bottomLopStr);
    BigDecimal topSop = fsop;
    String topSopStr = topSop != null ? topSop.stripTrailingZeros().toPlainString() : "";
    String topLop = this.getModel().getDataEntity().getString(AssessScoreAbbrEnum.FLOP.getCode());

    ComboItem flopComboItem = perfLevelItems.stream()
            .filter(item -> HRStringUtils.equals(topLop, (String)item.getValue()))
            .findAny()
            .orElse(null);
    String topLopStr = flopComboItem == null ? "" : flopComboItem.getCaption().getLocaleValue();
    this.setLabelText("topsoplabel",topSopStr);
    this.setLabelText("toploplabel",topLopStr);
    // The top values are also copied into the MP variants of the labels.
    this.setLabelText("topmpsoplabel", topSopStr);
    this.setLabelText("topmploplabel", topLopStr);
    // If either top value is empty, both oseline and mposeline are hidden.
    if (HRStringUtils.isEmpty(topSopStr) || HRStringUtils.isEmpty(topLopStr)) {
      getView().setVisible(Boolean.FALSE, new String[]{"oseline", "mposeline"});
    }
  }

  /**
   * 是否显示审批流程信息.
   *
   * @param evalObj 主表DY
   */
  protected boolean isShowApprovalRecord(DynamicObject evalObj) {
    //兼容审计看确认结果
    if(!this.getView().getParentView().getPageId().contains("confirmlist")){
      // Shows approval records only when the parent page id contains "confirmlist". The page must
      // have a parent view.
      return false;
    }
    // 无审批记录，则不展示
    List<IApprovalRecordGroup> allApprovalRecord = WorkflowServiceHelper.getAllApprovalRecord(String.valueOf(evalObj.getLong("id")));
    // Hidden when the workflow service returns no approval records for this object's id.
    if (ObjectUtils.isEmpty(allApprovalRecord)) {
      return false;
    }
    String nodeStatus = evalObj.getString("nodestatus");
    // 审核中，已提交时，无流程在途信息则不展示（审核中，退回申请人修改时，可显示审批流程，所以没有在途信息也显示）
    if (HRStringUtils.equals(AssessNodeStatusEnum.CONFIRMING.getStatus(), nodeStatus) &&
        !WorkflowServiceHelper.inProcess(String.valueOf(evalObj.getLong("id")))) {
      // Hidden when the status is confirming and no process is currently running for the object.
      return false;
    }
    // 已终止的，不显示
    if (HRStringUtils.equals(AssessNodeStatusEnum.TERMINATE.getStatus(), nodeStatus)) {
      return false;
    }
    // 已确认的，判断是否为确认流程，如果流程类型不是确认流程的，则不显示；如果是确认流程的，则展示
    // 兼容老数据，节点状态为空的，作为已确认的处理
    if (HRStringUtils.equals(AssessNodeStatusEnum.CONFIRMED.getStatus(), nodeStatus) ||
        HRStringUtils.isEmpty(nodeStatus)) {
      // A confirmed or empty status needs the newest historical process for this business key on
      // the confirm entity. Sorting by modifydate descending makes the query return the latest
      // one.
      HRBaseServiceHelper serviceHelper = HRBaseServiceHelper.create("wf_historicalprocesses");
      QFilter businessKeyFilter = new QFilter("businesskey", "=",
          String.valueOf(evalObj.getLong("id")));
      QFilter entitynumberFilter = new QFilter("entitynumber", "=",
          "epa_actevalobj_confirm");
      DynamicObject historicalProcessesDyn = serviceHelper.queryOriginalOne("endtype",
          new QFilter[]{businessKeyFilter, entitynumberFilter}, "modifydate desc");
      // Only an endtype of "10" keeps the block visible. A missing record or any other endtype
      // hides it.
      if (historicalProcessesDyn == null || !"10".equals(historicalProcessesDyn.getString("endtype"))) {
        return false;
      }
    }
    // Any other node status reaches this line and shows the block.
    return true;
  }
}
