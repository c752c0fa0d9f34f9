/*
 * Attaches text tooltips to list columns and form controls. For a list column, the text comes from
 * the activity service, looked up by page id, context key and a stored config object. For a panel
 * or control, the caller passes the text in and it is applied by updating that control's metadata
 * in the view.
 */
package kd.opmc.epa.formplugin.web.utils;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.Tips;
import kd.bos.form.IFormView;
import kd.bos.list.ListColumn;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;

public class ShowConfigTipsUtils {

    private static final Log LOG = LogFactory.getLog(ShowConfigTipsUtils.class);

    /**
     * 列表只显示配置提示气泡
     *
     * @param listColumn 列对象
     * @param key 上下文key
     * @param fromId 页面id
     * @param dy 存储配置对象
     */
    public static void showListColumnTips(ListColumn listColumn, String key, String fromId, DynamicObject dy){
        AssessActivityApplicationService service = new AssessActivityApplicationService();
        // getTips resolves the text from the page id, the key and the config object; the column is
        // only changed when non-empty text comes back.
        String tipsText = service.getTips(fromId, key, dy);
        // 如果配置为空，则打一条错误日志,不影响业务流程
        if(HRStringUtils.isEmpty(tipsText)){
            LOG.error(MessageFormat.format("key:{0} fromId:{1} get tips is empty!",
                    key,fromId));
        }else {
            Tips textTips = new Tips();
            textTips.setType("text");
            textTips.setContent(new LocaleString(tipsText));
            listColumn.setCtlTips(textTips);
        }
    }

    /**
     * 面板或者列表控件使用
     *
     * @param formView 视图MODEL
     * @param key 上下文key
     * @param tipsText 配置文本
     * @param showIcon 在控件前显示副驾图标
     */
    public static void setPanelOrControlTips(IFormView formView,String key,String tipsText,boolean showIcon){
        LOG.error(MessageFormat.format("key:{0} tipsText:{1} set tips", key,tipsText));
        Map<String, Object> textProps = new HashMap<>(16);
        Tips textTips = new Tips();
        textTips.setShowIcon(showIcon);
        textTips.setType("text");
        textTips.setContent(new LocaleString(tipsText));
        // The Tips object is placed under the "tips" property, and updateControlMetadata applies
        // that property to the control named by key in the current view.
        textProps.put("tips", textTips);
        formView.updateControlMetadata(key, textProps);
    }
}
