/*
 * Two buttons each open a modal, multi-select lookup list over a different base data entity, and
 * the rows picked there are written as text into one of two labels. registerListener subscribes
 * the keys "buttonap" and "buttonap1", click builds the dialog through openF7 and tags it with a
 * close-callback action id, and closedCallBack dispatches on that id. The action id is the only
 * link between the dialog that was opened and the label that gets filled, so the constants used in
 * click and closedCallBack must stay identical.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaladjustment;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListShowParameter;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

public final class EvalAdjF7TestFromPlugin extends HRDataBaseEdit {
    // 定义常量
    private static final String LEVEL_F7 = "levelf7"; // f7标识1
    private static final String LEVEL2_F7 = "level2f7"; // f7标识2
    /**
     * Action id attached to the hbss_perflevelhr dialog; closedCallBack routes its result to
     * labelap.
     */
    private static final String AFTER_LEVEL_F7 = "after_levelf7"; // 关闭回参的ActionId

    /**
     * Action id attached to the hbss_rulegradehr dialog; closedCallBack routes its result to
     * labelap1.
     */
    private static final String AFTER_LEVEL2_F7 = "after_level2f7"; // 关闭回参的ActionId

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("buttonap", "buttonap1");
        // These keys must match the cases in click, or the button press falls into the default
        // branch and nothing opens.
        this.addClickListeners("buttonap", "buttonap1");
    }

    /**
     * @see kd.bos.form.control.events.ClickListener
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        switch (key) {
            case "buttonap":
                // The callback is set before showForm so that, on close, the framework calls
                // closedCallBack on this plugin with AFTER_LEVEL_F7 as the action id.
                final ListShowParameter listShowParameter1 =  openF7("hbss_perflevelhr", "bos_listf7");
                listShowParameter1.setCloseCallBack(new CloseCallBack(this, AFTER_LEVEL_F7));
                listShowParameter1.setCaption(ResManager.loadKDString("绩效等级", "ActEvalObjBatchFilterFormPlugin_0", "opmc-epa-formplugin"));
                getView().showForm(listShowParameter1);
                break;
            case "buttonap1":
                final ListShowParameter listShowParameter2  = openF7("hbss_rulegradehr", "bos_listf7");
                listShowParameter2.setCloseCallBack(new CloseCallBack(this, AFTER_LEVEL2_F7));
                listShowParameter2.setCaption(ResManager.loadKDString("标尺等级", "ActEvalObjBatchFilterFormPlugin_1", "opmc-epa-formplugin"));
                getView().showForm(listShowParameter2);
                break;
            default:
            // Do nothing...
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }
    /**
     * 点击f7之后实现关闭回参逻辑。
     *
     * @param closedCallBackEvent 回栈事件
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        super.closedCallBack(closedCallBackEvent);
        // The id set on the CloseCallBack in click; it decides below which label receives the
        // text.
        String actionId = closedCallBackEvent.getActionId();
        // 获取关闭回参中的数据
        Object returnData = closedCallBackEvent.getReturnData();
        // 没有返回值时不执行填值操作。
        if (returnData == null) {
            // A null result means the dialog closed without a selection, so neither label changes.
            return;
        }
        // Multi-select mode makes the result a list with one map per selected row. Each map must
        // hold the keys read below, and "seq" must be non-null because it is unboxed to int.
        List<Map<String, Object>> returnDataMap = (List<Map<String, Object>>) returnData;

        List<String> returnMsg = new ArrayList<>(10);
        for (int i = 0; i < returnDataMap.size(); i++) {
            Map<String, Object> data = returnDataMap.get(i);
            Long id = (Long) data.get("id");
            String name = (String) data.get("name");
            int seq = (int) data.get("seq");
            Long billId = (Long) data.get("billId");
            String billNumber = (String) data.get("billNumber");
            String billName = (String) data.get("billName");
            // Fills the six placeholders in argument order. For example, id 101, name "A", seq 1,
            // billId 5, billName "P", billNumber "N" gives "分录ID：101, 名称：A, 排序：1；方案ID：5, 名称：P,
            // 编码：N。".
            String msg = ResManager.loadKDString("分录ID：{0}, 名称：{1}, 排序：{2}；方案ID：{3}, 名称：{4}, 编码：{5}。",
                    "ActEvalObjBatchFilterFormPlugin_2", "opmc-epa-formplugin",
                    id, name, seq, billId, billName, billNumber);
            returnMsg.add(msg);
        }
        // One line per selected row, so two picks give two lines. An empty list gives "", which
        // clears the label.
        String res = String.join("\n", returnMsg);
        // 根据ActionId进行赋值
        switch (actionId) {
            case AFTER_LEVEL_F7:
                Label label = this.getControl("labelap");
                //关闭回调根据ActionId进行赋值字段
                label.setText(res);
                break;
            case AFTER_LEVEL2_F7:
                Label label1 = this.getControl("labelap1");
                label1.setText(res);
                break;
            default:
            // Do nothing...
        }
    }
    /**
     * F7对象参数设置
     *
     * @param billFormId F7绑定的实体标识
     * @param f7FormId F7类型
     */
    private ListShowParameter openF7(String billFormId, String f7FormId) {
        // Builds the dialog settings shared by both buttons: modal, 960 by 580 pixels, lookup
        // mode, multi-select and no title bar. The caller adds the caption and the close callback.
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setBillFormId(billFormId);
        //设置F7标识
        showParameter.setFormId(f7FormId);
        StyleCss styleCss = new StyleCss();
        styleCss.setWidth("960px");
        styleCss.setHeight("580px");
        showParameter.getOpenStyle().setInlineStyleCss(styleCss);
        // Lookup mode with multi-select makes the dialog return the selected rows, which
        // closedCallBack then reads.
        showParameter.setLookUp(true);
        showParameter.setMultiSelect(true);
        showParameter.setShowTitle(Boolean.FALSE);
        return showParameter;
    }
}
