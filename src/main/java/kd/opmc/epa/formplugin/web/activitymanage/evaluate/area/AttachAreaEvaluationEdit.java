/*
 * Edit plugin for one attached-area evaluation form with an "entryentity" grid. The "conf" custom
 * parameter is a Base64-serialized DynamicObject that supplies the area title and description.
 * Binding runs with ObjEvaluationUtils.cacheBindingData switched on, then freezes the first
 * column, sets the title and tips, and locks rows whose "iscanedit" is false. The page cache links
 * the steps: setTitleAndTips stores the title under "attachAreaTitleCacheKey", and entryRowClick
 * reads it back. Before "save", every row is stamped. A new entity in EDIT status replaces
 * existing area records directly instead of using the standard save.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate.area;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.Tips;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.evaluating.ActEvalObjDetailApplicationService;
import kd.opmc.epa.business.utils.EvaluteDrawEntryEntityUtils;
import kd.opmc.epa.business.utils.ObjEvaluationUtils;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.enums.activitymanage.AreaRegEnum;
import kd.opmc.epa.formplugin.web.activitymanage.evaluate.utils.EvaluateUtil;
import kd.opmc.epa.formplugin.web.utils.IndicatorDetailUtils;

public final class AttachAreaEvaluationEdit extends HRDataBaseEdit implements RowClickEventListener {
    //日志
    private static final Log LOGGER = LogFactory.getLog(AttachAreaEvaluationEdit.class);

    @Override
    public void initialize() {
        super.initialize();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // When "conf" is absent or deserializes to null, nothing is cached and "areaCustomerName"
        // stays unset.
        String confStr = (String)formShowParameter.getCustomParam("conf");
        DynamicObject conf = (DynamicObject) SerializationUtils.deSerializeFromBase64(confStr);
        if (conf != null) {
            String areaName = conf.getString("areacustname");
            this.getView().getPageCache().put("areaCustomerName", areaName);
        }
    }

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs args) {
        super.loadCustomControlMetas(args);
        // The list is never filled, so customDrawArea always receives an empty ignore array and
        // draws every field.
        List<String> indicatorDesList = new ArrayList<>(10);
        String[] ignoreFields = indicatorDesList.toArray(new String[indicatorDesList.size()]);
        EvaluteDrawEntryEntityUtils.customDrawArea(args, ignoreFields);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        IFormView view = this.getView();
        EvaluateUtil.setInitEntry(view);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        IFormView view = this.getView();
        //设置分录行
        EvaluateUtil.setInitFields(view);
        //设置数据、背景色、锁行
        EvaluateUtil.processIndsWithData(view);
    }
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IFormView view = this.getView();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        try {
            //不需要自动新增行
            getView().getPageCache().put("BOS.setRowDataByNumberAutoAddRow", "false");
            //设置是否开启服务请求
            ObjEvaluationUtils.cacheBindingData(getView(), true);
            //冻结第1列
            freezeEntryCol();
            //标题及标题提示
            String confStr = (String)formShowParameter.getCustomParam("conf");
            // The same "conf" parameter that initialize read is parsed again here, because
            // initialize kept only the area name.
            DynamicObject conf = (DynamicObject) SerializationUtils.deSerializeFromBase64(confStr);
            setTitleAndTips(conf);
            OperationStatus status = getView().getFormShowParameter().getStatus();
            // The grid is locked only in VIEW status; every other status, ADDNEW included, leaves
            // it editable.
            getView().setEnable(status == OperationStatus.VIEW ? Boolean.FALSE : Boolean.TRUE, new String[] {"entryentity"});
            getView().getPageCache().put("page_load_finished_key", "true");
            // 设置不可编辑行
            setNotEditRowOfCross();
            // The grid starts expanded, so only the collapse button shows; click swaps the two
            // buttons.
            getView().setVisible(Boolean.FALSE,new String[]{"expandvector"});
            EvaluateUtil.setColumnResizeMode(view);

        }catch(Exception exception){
            // The exception is logged and rethrown, so the caller still sees the failure, and the
            // finally block still runs.
            LOGGER.error(exception.getMessage(), exception);
            throw exception;
        } finally {
            //开启服务请求
            ObjEvaluationUtils.cacheBindingData(view,false);
        }
    }


    private void freezeEntryCol() {
        //冻结第1列
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        if (entryGrid != null) {
            // Pins the "keyactname" column. If the grid control is missing, nothing is frozen.
            entryGrid.setColumnProperty("keyactname", "isFixed", true);
        }
    }

    // 设置不可以修改的行
    private void setNotEditRowOfCross(){
        // 设置不可编辑行
        List<Integer> canNotEditIndexList = new ArrayList<>(10);
        // Collects the indexes of rows whose "iscanedit" is false and locks them together. For
        // example, flags true, false, true, false give the indexes [1, 3]. Null rows are skipped,
        // and nothing is locked when no row qualifies.
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
        if(entryEntity != null){
            for (int i = 0; i < entryEntity.size(); i++) {
                DynamicObject entry = (DynamicObject) entryEntity.get(i);
                if(entry != null){
                    boolean crossCanEdit = entry.getBoolean("iscanedit");
                    if(!crossCanEdit){
                        canNotEditIndexList.add(i);
                    }

                }
            }
            if(!canNotEditIndexList.isEmpty()){
                // setRowLock takes an int array, so the boxed list is copied element by element.
                int[] notEditIndexArr = new int[canNotEditIndexList.size()];
                for(int i =0 ; i < canNotEditIndexList.size(); i++){
                    notEditIndexArr[i] = canNotEditIndexList.get(i);
                }
                EntryGrid grid = getControl("entryentity");
                grid.setRowLock(true,notEditIndexArr);
            }

        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        switch (operateKey) {
            case "syncindicator":

                // 同步清单指标，增加指标
                DynamicObjectCollection recordEntry = getModel().getEntryEntity("entryentity");
                // Runs after the operation completes and passes the live entry collection, so
                // indicators added by the service show up in the current grid.
                ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
                APP_SERVICE.syncIndicatorInfo(recordEntry, AreaRegEnum.ATTACH_AREA, null);

                break;
            default:
                break;
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //行点击
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        entryGrid.addRowClickListener(this);
        this.addClickListeners("collapsevector","expandvector");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        switch(key){
            case "collapsevector":
                // Collapse hides the grid and its own button and reveals the expand button; expand
                // does the reverse. Any other key is ignored.
                this.getView().setVisible(Boolean.FALSE,new String[]{"entryentity","collapsevector"});
                this.getView().setVisible(Boolean.TRUE,new String[]{"expandvector"});
                break;
            case "expandvector":
                this.getView().setVisible(Boolean.TRUE,new String[]{"entryentity","collapsevector"});
                this.getView().setVisible(Boolean.FALSE,new String[]{"expandvector"});
                break;

        }
    }

    /**
     * 点击分录行时显示空的指标区域
     * @param evt	行点击对象({@link RowClickEvent})
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        EntryGrid entryGrid = (EntryGrid)evt.getSource();
        // Only clicks from "entryentity" react. The title cached by setTitleAndTips is passed so
        // the empty indicator panel can show it.
        if (HRStringUtils.equals("entryentity", entryGrid.getKey())) {
            IFormView view = this.getView();
            IndicatorDetailUtils.showEmptyap(view,"attachAreaTitleCacheKey");
        }
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate source = (AbstractOperate) args.getSource();
        String operateKey = source.getOperateKey();
        switch (operateKey) {
            case "save":
                // Every row gets the same timestamp for both time fields. Rows are marked dirty so
                // the save treats them as changed even if the user edited nothing.
                DynamicObject dataEntity = this.getModel().getDataEntity(true);
                DynamicObjectCollection recordEntry = dataEntity.getDynamicObjectCollection("entryentity");
                if (recordEntry != null) {
                    Date currDate = new Date();
                    for (int i = 0; i < recordEntry.size(); i++) {
                        DynamicObject dynamicObject = (DynamicObject)recordEntry.get(i);
                        dynamicObject.set("indmodifytime", currDate);
                        dynamicObject.set("datacreatetime", currDate);
                        dynamicObject.set("areaconfentity", "epa_attachconf");
                        dynamicObject.getDataEntityState().setDirty(true);
                    }
                }
                //编辑状态下
                OperationStatus status = getView().getFormShowParameter().getStatus();
                // This path applies only in EDIT status when the entity has no primary key yet
                // (null or 0), which means this form instance has not been saved.
                if (OperationStatus.EDIT == status) {
                    Long pkValue = (Long) getView().getModel().getDataEntity().getPkValue();
                    //主键为空时
                    if (null == pkValue || 0 == pkValue) {
                        //删除当前区域对主体填写记录
                        Long areaId = (Long)this.getView().getFormShowParameter().getCustomParam("area");
                        Long taskId = (Long)this.getView().getFormShowParameter().getCustomParam("flowrutask");
                        ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
                        //是否存在已保存的数据
                        if (APP_SERVICE.isExistsAreaRecordByTaskAndAreaId(taskId, areaId,AssessRuleConstants.ATTACH_AREA_PK)) {
                            APP_SERVICE.deleteAreaRecordByTaskAndAreaId(taskId, areaId,AssessRuleConstants.ATTACH_AREA_PK);
                            //删除后将之前的dataentiy插入
                            APP_SERVICE.saveAreaRecord(dataEntity,AssessRuleConstants.ATTACH_AREA_PK);
                            //取消原有保存操作
                            args.setCancel(true);
                        }

                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Sets the "areatitle" label from "areacustname". A hover tip on the right is added only when
     * "description" is not blank, and its text is the localized "描述：" prefix followed by the
     * description. The title is cached whether or not a tip is shown.
     */
    public void setTitleAndTips(DynamicObject conf) {
        //标题
        Label titleLable = this.getView().getControl("areatitle");
        String areCustName = conf.getString("areacustname");
        titleLable.setText(areCustName);
        //标题提示
        boolean isShowTips = false;
        String description = conf.getString("description");
        StringBuilder tipsBuilder = new StringBuilder();
        if (!HRStringUtils.isBlank(description)) {
            isShowTips = true;
            String descTit = ResManager.loadKDString("描述：", "AttachAreaEvaluationEdit_0","opmc-epa-formplugin", new Object[0]);
            tipsBuilder.append(descTit).append(description);
        }
        getView().getPageCache().put("attachAreaTitleCacheKey", areCustName);
        if (isShowTips) {
            Tips tips = new Tips();
            tips.setTitle(null);
            tips.setTriggerType("hover");
            tips.setType("text");
            tips.setContent(new LocaleString(tipsBuilder.toString()));
            tips.setIconClassName("kdfont kdfont-guanlianxinxi");
            tips.setPlace("right");
            titleLable.addTips(tips);
        }
    }


}
