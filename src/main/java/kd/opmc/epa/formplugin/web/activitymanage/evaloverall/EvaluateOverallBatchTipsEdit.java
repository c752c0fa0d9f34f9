/*
 * Shows the result of a batch evaluation. It reads the total count, the success count and a JSON
 * list of failure messages from the show parameters. It fills the count labels and hides the
 * success area when nothing succeeded. It then rebuilds the errorap panel at runtime with one
 * label per failure message. The OK button only closes the dialog.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaloverall;

import com.alibaba.fastjson.JSON;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.hr.hbp.common.control.HRFlexPanelAp;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * <h1>综合评价-批量评定提示</h1>
 *
 */
public final class EvaluateOverallBatchTipsEdit extends HRDataBaseEdit {
    private static final String SUCCESSAP = "successap";
    private static final String TOTAL = "total";
    private static final String SUCCESS = "success";
    private static final String FAIL = "fail";
    private static final String OK = "ok";
    private static final String ERRORAP = "errorap";

    @Override
    public void registerListener(EventObject e) {
         super.registerListener(e);
        // Registers the OK button so that click receives it.
        addClickListeners(OK);
    }

    @Override
    public void afterBindData(EventObject e) {
         super.afterBindData(e);
        FormShowParameter paramter = getView().getFormShowParameter();
        // The opener must pass total and success as integers, because these casts unbox them
        // directly.
        int total = (int) paramter.getCustomParam(TOTAL);
        int success = (int) paramter.getCustomParam(SUCCESS);
        String failStr = (String) paramter.getCustomParam(FAIL);
        // With no failure string, the method returns before any label is filled, so the total and
        // success labels keep their designed text.
        if(HRStringUtils.isEmpty(failStr)) {
            return;
        }
        List<String> failList = JSON.parseObject(failStr,List.class);
        Label totalLabel = getView().getControl(TOTAL);
        totalLabel.setText(String.valueOf(total));
        // Zero successes hide the success area instead of showing "0".
        if(success == 0) {
            getView().setVisible(Boolean.FALSE,SUCCESSAP);
        }else {
            Label succLabel = getView().getControl(SUCCESS);
            succLabel.setText(String.valueOf(success));
        }

        Label failLabel = getView().getControl(FAIL);
        // The failure count is the size of the parsed message list, not a separate parameter.
        failLabel.setText(String.valueOf(failList.size()));
        this.renderFailInfo(failList);
    }

    @Override
    public void click(EventObject evt){
         super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (HRStringUtils.equals(key, OK)) {
            getView().close();
        }
    }

    /**
     * Builds a fixed 360 by 126 pixel column panel that stacks failure labels from the top and
     * wraps long content. The panel is filled with one grey, 14-point, auto-wrapping label per
     * message. Labels get keys fail_0, fail_1 and so on, one per index, so keys are unique within
     * the panel.
     */
    private void renderFailInfo(List<String> failList) {
        FlexPanelAp errorAp = new HRFlexPanelAp.Builder(ERRORAP)
                .setDirection("column")
                .setAlignItems("stretch")
                .setJustifyContent("flex-start")
                .setWidth("360px")
                .setHeight("126px")
                .setMarginLeft("64px")
                .setMarginRight("35px")
                .setMarginTop("8px")
                .setWrap(true)
                .setGrow(1)
                .setShrink(0)
                .build();

        for(int i=0;i<failList.size();i++) {
            String failMsg = failList.get(i);
            LabelAp errorItemAp = new LabelAp();
            String nameId = "fail_" + i;
            errorItemAp.setId(nameId);
            errorItemAp.setKey(nameId);
            errorItemAp.setName(new LocaleString(failMsg));
            errorItemAp.setFontSize(14);
            errorItemAp.setForeColor("#999999");
            errorItemAp.setAutoTextWrap(true);
            // The parent id ties each label to the errorap panel built above.
            errorItemAp.setParentId(ERRORAP);
            // 添加LabelAp
            errorAp.getItems().add(errorItemAp);
        }
        // 更新FlexPanelAp
        this.getView().updateControlMetadata(errorAp.getKey(),errorAp.createControl());
    }
}
