/*
 * Drives a dialog for picking target formulators. The visible handlers (multi) and formulator
 * (single) fields never open their own pickers: their F7 is cancelled and sent to the person and
 * mulperson employee fields, whose picks are mapped to platform user ids, checked and written back
 * as bos_user records. beforeBindData chooses which field shows from the operateKey parameter and
 * the parent form, and prefills evaluators when exactly one row id was passed. The page cache key
 * allHandler holds the chosen user ids; it is written on prefill and on every handlers or
 * formulator change, and read after a successful confirm to return the ids with the row ids to the
 * parent view. Confirm is blocked above 100 handlers.
 */
package kd.opmc.epa.formplugin.web.activitymanage.targetformulate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.pbs.business.domain.common.service.CustomTerminologyDomainService;
import kd.sdk.opmc.pbs.business.workflow.model.FlowCommonResultBo;

public final class TargetFormulateSetFormulatorPlugin extends HRDynamicFormBasePlugin
    implements AfterF7SelectListener, BeforeF7SelectListener {

  /**
   * Custom parameter key whose value is copied into the count field on bind.
   */
  private static final String SELECTED_ROW = "SELECTED_ROW";
  private static final String MUL_PERSON = "mulperson";
  private static final String PERSON = "person";


  @Override
  public void registerListener(final EventObject e) {
    super.registerListener(e);
    // Only person and mulperson get after-select listeners. handlers and formulator need only the
    // before hook, which sends their picker to those two fields (see beforeF7Select).
    final BasedataEdit handlerEdit = this.getView().getControl("handlers");
    final BasedataEdit formulatorEdit = this.getView().getControl("formulator");
    final BasedataEdit assignment = this.getView().getControl("person");
    final BasedataEdit mulAssignment = this.getView().getControl(MUL_PERSON);
    assignment.addAfterF7SelectListener(this);
    assignment.addBeforeF7SelectListener(this);
    mulAssignment.addAfterF7SelectListener(this);
    mulAssignment.addBeforeF7SelectListener(this);
    handlerEdit.addBeforeF7SelectListener(this);
    formulatorEdit.addBeforeF7SelectListener(this);
  }

  @Override
  public void beforeBindData(final EventObject e) {
    super.beforeBindData(e);
    final FormShowParameter formShowParameter = this.getView().getFormShowParameter();
    final Object operateKey = formShowParameter.getCustomParam("operateKey");
    // The mode depends on the form that opened this dialog's parent view, not on the parent view
    // itself.
    final String parentFormId = this.getView().getParentView().getFormShowParameter().getParentFormId();
    final CustomTerminologyDomainService customTerminologyDomainService = new CustomTerminologyDomainService();
    // In the formulate-process context, an operateKey of "addhandler" hides formulator and shows
    // handlers. Any other key hides handlers and shows formulator.
    if ("epa_formulateprocess".equals(parentFormId)) {
      this.getView().setVisible(false,
          HRStringUtils.equals((String)operateKey, "addhandler") ? "formulator" : "handlers");
      if (HRStringUtils.equals((String)operateKey, "addhandler")) {
        final Label tips = this.getView().getControl("tips");
        final String msg = customTerminologyDomainService.getCusTerminology(
            ResManager.loadKDString("新增“角色”下的制定人。", "TargetFormulateSetFormulatorPlugin_4", "opmc-epa-formplugin"));
        tips.setText(msg);
      }
      final String addLabel = customTerminologyDomainService.getCusTerminology(
          ResManager.loadKDString("选择新增的制定人", "TargetFormulateSetFormulatorPlugin_2", "opmc-epa-formplugin"));
      final String adjustLabel = customTerminologyDomainService.getCusTerminology(
          ResManager.loadKDString("请选择修改后的制定人 。", "TargetFormulateSetFormulatorPlugin_3", "opmc-epa-formplugin"));
      final Label labelap = this.getView().getControl("labelap");
      labelap.setText(
          HRStringUtils.equals((String)operateKey, "addhandler") ? addLabel : adjustLabel);
    } else {
      // Outside that context only the multi-select handlers field is shown, whatever the
      // operateKey.
      final Label tips = this.getView().getControl("tips");
      final String msg = customTerminologyDomainService.getCusTerminology(
          ResManager.loadKDString("“制定人”将以设置后的为准。", "TargetFormulateSetFormulatorPlugin_9", "opmc-epa-formplugin"));
      tips.setText(msg);
      this.getView().setVisible(false, new String[]{"formulator"});
    }

    // ROW_DATA holds the selected row ids, e.g. [101, 102]. It goes through JSON and back to
    // become a typed List<Long>.
    final Object rowData = formShowParameter.getCustomParam("ROW_DATA");
    final List<Long> formulateRoleIds = JSONObject.parseArray(JSONObject.toJSONString(rowData), Long.class);
    // Prefill only happens for exactly one row. With several rows the field starts empty and
    // allHandler stays unset until the user picks.
    if (formulateRoleIds.size()==1){
      final ActEvalObjManageApplicationService actEvalObjManageApplicationService = new ActEvalObjManageApplicationService();
      final List<DynamicObject> formulateList = actEvalObjManageApplicationService.getEvaluatoies(formulateRoleIds.get(0));
      if (CollectionUtils.isNotEmpty(formulateList)) {
        // cols is read only for its row type. The rows built below go into a fresh collection that
        // replaces the field value as a whole.
        final DynamicObjectCollection cols = this.getModel().getDataEntity().getDynamicObjectCollection("handlers");
        final DynamicObjectCollection handerCols = new DynamicObjectCollection();
        formulateList.forEach(eval -> {
          final DynamicObject handler = new DynamicObject(cols.getDynamicObjectType());
          // Each multi-basedata row carries both the referenced object under fbasedataid and its
          // id under fbasedataid_id.
          handler.set("fbasedataid",eval);
          handler.set("fbasedataid_id",eval.getPkValue());
          handerCols.add(handler);
        });
        this.getModel().setValue("handlers", handerCols);
        final List<Long> allHandler = formulateList.stream().map((handler) -> (Long)handler.getPkValue()).collect(Collectors.toList());
        // The ids are cached as Base64 so a confirm without any edits still returns the prefilled
        // evaluators.
        this.getView().getPageCache().put("allHandler", SerializationUtils.serializeToBase64(allHandler));
      }
    }
    // Shows the SELECTED_ROW value passed by the caller.
    this.getModel().setValue("count", formShowParameter.getCustomParam(SELECTED_ROW));
  }

  @Override
  public void beforeDoOperation(final BeforeDoOperationEventArgs args) {
    super.beforeDoOperation(args);
    final AbstractOperate source = (AbstractOperate)args.getSource();
    if ("confirm".equals(source.getOperateKey())) {
      // 制定人个数最多为100
      final MulBasedataDynamicObjectCollection mulBaseData = (MulBasedataDynamicObjectCollection)this.getModel()
          .getValue("handlers");
      // Only handlers is counted, since formulator holds one value. Cancelling stops the confirm,
      // so afterDoOperation returns nothing to the parent.
      if (mulBaseData != null && mulBaseData.size() > 100) {
        final CustomTerminologyDomainService customTerminologyDomainService = new CustomTerminologyDomainService();
        this.getView().showErrorNotification(
            customTerminologyDomainService.getCusTerminology(
                ResManager.loadKDString("制定人个数最多为100，请重新选择。", "TargetFormulateSetFormulatorPlugin_5", "opmc-epa-formplugin")));
        args.setCancel(true);
      }
    }
  }

  @Override
  public void propertyChanged(final PropertyChangedArgs changedArgs) {
    super.propertyChanged(changedArgs);
    final String fieldKey = changedArgs.getProperty().getName();
    if (HRStringUtils.equals("handlers", fieldKey)) {
      // The first change entry carries the whole new collection. Its ids replace the cached list
      // entirely, so removed handlers drop out too.
      final MulBasedataDynamicObjectCollection handlers = (MulBasedataDynamicObjectCollection)changedArgs.getChangeSet()[0].getNewValue();
      final List<Long> allHandler = handlers.stream().map(handler -> handler.getLong("fbasedataid.id")).collect(Collectors.toList());
      this.getView().getPageCache().put("allHandler",SerializationUtils.serializeToBase64(allHandler));
    } else if (HRStringUtils.equals("formulator", fieldKey)) {
      final DynamicObject handler = (DynamicObject)changedArgs.getChangeSet()[0].getNewValue();

      // A cleared formulator, for example after a failed check in afterF7Select, leaves the
      // previously cached ids in place.
      if (ObjectUtils.isEmpty(handler)) {
        // newValue 为空时直接return
        return;
      }

      final long handlerId = handler.getLong("id");
      this.getView().getPageCache().put("allHandler",
          SerializationUtils.serializeToBase64(Collections.singletonList(handlerId)));
    }
  }

  @Override
  public void afterDoOperation(final AfterDoOperationEventArgs args) {
    super.afterDoOperation(args);
    final AbstractOperate source = (AbstractOperate)args.getSource();
    if ("confirm".equals(source.getOperateKey()) && args.getOperationResult().isSuccess()) {
      final FormShowParameter formShowParameter = this.getView().getFormShowParameter();
      // selectIds echo the row ids the dialog was opened with, so the parent can match the
      // returned handlers to its rows.
      final Object selectedRow = formShowParameter.getCustomParam("ROW_DATA");
      final List<Long> selectIds = JSONArray.parseArray(selectedRow.toString(), Long.class);
      final Map<String, Object> returnData = new HashMap(16);
      final String allHandler = this.getView().getPageCache().get("allHandler");
      // The cache holds the ids from whichever of handlers or formulator was written last; unset
      // (nothing prefilled or picked) it hands back no ids.
      returnData.put("handlers", allHandler == null ? Collections.emptyList() : SerializationUtils.deSerializeFromBase64(allHandler));
      returnData.put("selectIds", selectIds);
      this.getView().returnDataToParent(returnData);
    }
  }

  /**
   * Turns employee picks from the proxy fields into platform users. Each path stops at the first
   * failed check, clears its target field and shows a message, so handlers and formulator are only
   * filled from users that passed.
   */
  public void afterF7Select(final AfterF7SelectEvent evt) {
    final String fieldKey = ((Control)evt.getSource()).getKey();
    final ActEvalObjManageApplicationService actEvalObjManageApplicationService = new ActEvalObjManageApplicationService();
    if (MUL_PERSON.equals(fieldKey)) {
      final DynamicObjectCollection mulAssignment = this.getModel().getDataEntity().getDynamicObjectCollection(MUL_PERSON);
      // The limit applies before any lookup. A pick of 101 employees clears handlers without
      // mapping or checking anyone.
      if (mulAssignment.size() > 100) {
        this.getView()
            .showTipNotification(ResManager.loadKDString("处理人个数最多为100，请重新选择。", "SetInterviewerEditPlugin_0",
                "opmc-epa-formplugin", new Object[0]));
        this.getModel().setValue("handlers", null);
      } else {
        final List<Long> employeeIdList =
            mulAssignment.stream().map(dy -> dy.getLong("fbasedataid.id")).collect(Collectors.toList());
        // Employee ids are mapped to platform user ids, and each user account is then verified.
        final List<Long> userIds = actEvalObjManageApplicationService.getUserIdsByEmployeeIds(employeeIdList);
        // 校验员工在平台帐号是否有异常
        final List<FlowCommonResultBo> flowCommonResultBos = actEvalObjManageApplicationService.verifyUserIsValid(userIds);
        for (final FlowCommonResultBo flowCommonResultBo : flowCommonResultBos) {
          // Any single result with code "-1" rejects the whole selection, not just that user.
          if ("-1".equals(flowCommonResultBo.getCode())) {
            this.getView().showErrorNotification(flowCommonResultBo.getMessage());
            this.getModel().setValue("handlers", null);
            return;
          }
        }

        // An empty id list, or a count mismatch such as three user ids but two results, is treated
        // as an invalid account and clears handlers.
        if (CollectionUtils.isNotEmpty(userIds) && userIds.size() == flowCommonResultBos.size()) {
          final DynamicObjectCollection cols = this.getModel().getDataEntity().getDynamicObjectCollection("handlers");
          final DynamicObjectCollection handerCols = new DynamicObjectCollection();
          userIds.forEach((eval) -> {
            final DynamicObject hander = new DynamicObject(cols.getDynamicObjectType());
            // One bos_user is loaded per id, so a full selection means up to 100 separate loads.
            final DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(eval, "bos_user");
            hander.set("fbasedataid",dynamicObject);
            hander.set("fbasedataid_id",eval);
            handerCols.add(hander);
          });
          this.getModel().setValue("handlers", handerCols);
        } else {
          this.getView()
              .showErrorNotification(ResManager.loadKDString("存在系统账号已失效的处理人，请重新选择。", "SetInterviewerEditPlugin_1",
                  "opmc-epa-formplugin", new Object[0]));
          this.getModel().setValue("handlers", null);
        }
      }
    } else if (PERSON.equals(fieldKey)) {
      final DynamicObject assignmentDynObj = this.getModel().getDataEntity().getDynamicObject(PERSON);
      // Reads the value the picker has just set. beforeF7Select cleared person first, so this is
      // the new pick only.
      final long employeeId = assignmentDynObj.getLong("id");
      final List<Long> userIds = actEvalObjManageApplicationService.getUserIdsByEmployeeIds(
          Collections.singletonList(employeeId));
      // 校验员工在平台帐号是否有异常
      final List<FlowCommonResultBo> flowCommonResultBos = actEvalObjManageApplicationService.verifyUserIsValid(userIds);
      for (final FlowCommonResultBo flowCommonResultBo : flowCommonResultBos) {
        if ("-1".equals(flowCommonResultBo.getCode())) {
          this.getView().showErrorNotification(flowCommonResultBo.getMessage());
          this.getModel().setValue("formulator", null);
          return;
        }
      }

      if (CollectionUtils.isNotEmpty(userIds) && userIds.size() == flowCommonResultBos.size()) {
        // Only the first user id is used for the single formulator.
        final DynamicObject bosUser = BusinessDataServiceHelper.loadSingle(userIds.get(0), "bos_user");
        this.getModel().setValue("formulator", bosUser);
      } else {
        this.getView().showErrorNotification(
            ResManager.loadKDString("所选处理人在平台账号存在异常，请联系系统管理员。", "InterviewAdjHandlerPlugin_1", "opmc-epa-formplugin"));
        this.getModel().setValue("formulator", null);
      }
    }
  }

  /**
   * Redirects the visible fields to the hidden employee pickers and narrows what those pickers
   * list.
   */
  @Override
  public void beforeF7Select(final BeforeF7SelectEvent evt) {
    final String fieldKey = evt.getProperty().getName();
    if ("handlers".equals(fieldKey)) {
      // Cancels the handlers picker and opens mulperson instead. Clearing mulperson first means
      // afterF7Select sees only the new choice.
      evt.setCancel(true);
      this.getModel().setValue(MUL_PERSON, null);
      final BasedataEdit control = this.getView().getControl(MUL_PERSON);
      control.click();
    } else if ("formulator".equals(fieldKey)) {
      // Same redirection for the single formulator, through the person picker.
      evt.setCancel(true);
      this.getModel().setValue(PERSON, null);
      final BasedataEdit control = this.getView().getControl(PERSON);
      control.click();
    } else if (PERSON.equals(fieldKey) || MUL_PERSON.equals(fieldKey)) {
      // 制定人只可以为 人员有效身份员工 (人员信息用工关系身份有效状态 = 1)。
      final ListShowParameter formShowParameter = (ListShowParameter)evt.getFormShowParameter();
      final List<QFilter> qFilters = formShowParameter.getListFilterParameter().getQFilters();
      // Both employee pickers list only rows whose hire flag is '1'.
      qFilters.add(new QFilter("hrpi_empentrel.laborrelstatus.ishired", "=", '1'));
    }
  }
}
