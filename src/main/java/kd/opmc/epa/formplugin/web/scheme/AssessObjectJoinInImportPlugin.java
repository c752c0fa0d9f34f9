/*
 * Batch import hooks for adding assessment objects to a scheme. setContext uses reflection to
 * reach the import dialog's view inside the import context, hides its radio fields and locks the
 * key-field choice. getDefaultImportType and getDefaultKeyFields set override mode keyed on
 * perfile and scheme, and getOverrideFieldsConfig offers only those two columns. Before saving,
 * each row whose resperson number is missing from bos_user or belongs to a forbidden user is
 * removed from the batch, and a failure is logged against its start row.
 */
package kd.opmc.epa.formplugin.web.scheme;

import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.ReflectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * <p>考核对象加入考核列表导入插件</p>
 **/
public class AssessObjectJoinInImportPlugin extends BatchImportPlugin {

    private static final Log LOGGER = LogFactory.getLog(AssessObjectJoinInImportPlugin.class);
    private static final String SCHEME_NUMBER = "scheme.number";

    @Override
    public BatchImportPlugin setContext(RequestContext rc, ImportContext ctx, List<String> rulesId) {
        //尝试获取主数据导入第三方组件时真实传入的参数
        //此处为了获取后续的唯一性校验(上下文已无，反射获取第三方组件上下文)
        try {
            // Reads the field "view" declared on the runtime class of ctx. If that class has no
            // such field, the NoSuchFieldException is wrapped in a KDBizException and the import
            // does not start.
            Field view = ctx.getClass().getDeclaredField("view");
            ReflectionUtils.makeAccessible(view);

            //获取当前页面View
            IFormView formView = (FormView) view.get(ctx);
            String[] fileAreaName = new String[]{"radiofield","radiofield2"};
            String[] fieldAreaName = new String[]{"keyfields"};
            // Hides radiofield and radiofield2 and disables keyfields, so the key fields stay at
            // the defaults given below.
            formView.setVisible(false,fileAreaName);
            formView.setEnable(false, fieldAreaName);
            formView.getFormShowParameter().getCustomParam("schemeId");
            // Pushes the disabled keyfields control back to the client.
            formView.updateView("keyfields");

        } catch (IllegalAccessException e) {
            throw new KDBizException(e, BosErrorCode.systemError);
        } catch (NoSuchFieldException e) {
            throw new KDBizException(e, BosErrorCode.systemError);
        }
        // The base setContext runs only after the dialog has been adjusted.
        return super.setContext(rc, ctx, rulesId);
    }

    /**
     * 默认导入类型为覆盖
     * @return
     */
    public String getDefaultImportType() {
        return "override";
    }

    /**
     *  默认唯一性校验为：方案和人员
     * @return
     */
    public String getDefaultKeyFields() {
        // Comma-separated field keys: a row counts as existing when both perfile and scheme match.
        return "perfile,scheme";
    }

    @Override
    public List<ComboItem> getOverrideFieldsConfig() {
        List<ComboItem> comboItems = super.getOverrideFieldsConfig();
        //这里过滤出与导入任务匹配的列，比如这里就是perfile和scheme
        List<ComboItem> newComboItems = comboItems.stream()
                .filter(comboItem -> comboItem.getValue().equals("perfile") || comboItem.getValue()
                        .equals("scheme")).collect(Collectors.toList());
        return newComboItems;
    }

    /**
     * <p>校验考核责任人</p>
     */
    @Override
    protected void beforeSave(List<ImportBillData> billdatas , ImportLogger logger) {
        // The base-class beforeSave runs first, through a separate protected method, before the
        // responsible-person check.
        callSuperBeforeSave(billdatas,logger);
        // The iterator is taken before the stream and later used for removal, so the list must not
        // change in between.
        Iterator<ImportBillData> it = billdatas.iterator();

        //获取所有考核责任人工号
        List<String> userNums = billdatas.stream().filter(
                        billData -> billData.getData().getJSONObject("resperson")
                                != null)
                .filter(billData -> billData.getData().getJSONObject("resperson")
                        .getString("number")
                        != null)
                .map(billData -> billData.getData().getJSONObject("resperson")
                        .getString("number"))
                .collect(Collectors.toList());
        // With no responsible-person numbers in any row, the query and the check are skipped.
        if(!userNums.isEmpty()){
            // Fetches only users whose number appears in the import, along with their isforbidden
            // flag.
            DynamicObjectCollection users = QueryServiceHelper.query("bos_user", "id,number, isforbidden"
                    , new QFilter("number","in",userNums).toArray());
            //如果有已经禁用的用户，则不添加
            // 根据用户编号和用户是否被禁用的状态创建Map
            Map<String, Boolean> userForbiddenMap = users.stream()
                    .collect(Collectors.toMap(
                            user -> user.getString("number"), //键为用户编号
                            user -> user.getBoolean("isforbidden"), //值为用户是否被禁用的状态
                            (v1, v2) -> v2)); //如果存在重复键，则保留后面的值
            // Empty rows are left in place and not checked.
            while (it.hasNext()) {
                ImportBillData billData = it.next();
                //判断是否为空行
                if (!billData.isEmpty()) {
                    removeIfUserForbidden(it, billData,userForbiddenMap,logger);
                }
            }
        }
    }

    /**
     * The method Call Super BeforeSave.
     * @param billdatas
     * @param logger
     */
    protected void callSuperBeforeSave(List<ImportBillData> billdatas , ImportLogger logger) {
        super.beforeSave(billdatas, logger);
    }

    /**
     * <p>判断用户是否被禁用</p>
     */
    private Boolean removeIfUserForbidden(Iterator<ImportBillData> it, ImportBillData billData,
                                    Map<String, Boolean> userForbiddenMap,ImportLogger logger) {
        //获取考核责任人元素
        JSONObject resperson = billData.getData().getJSONObject("resperson");
        // 未填写考核责任人的行不做校验
        if (resperson == null) {
            return true;
        }
        //核对考核责任人是否被禁用，表中不存在的用户视为已禁用
        String userNumber = resperson.getString("number");
        // An empty or absent number passes. A number missing from the map, or mapped to true,
        // removes the row. Example: E1 not returned by bos_user maps to null, so its row is
        // removed and logged; E2 with isforbidden false is kept.
        if (StringUtils.isNotEmpty(userNumber) &&
                (userForbiddenMap.get(userNumber)==null ||userForbiddenMap.get(userNumber))) {
            // Removal goes through the same iterator that beforeSave loops on, so that loop keeps
            // its position.
            it.remove();
            String isForbiddenMsg = ResManager.loadKDString("导入失败，导入时找不到考核责任人."
                    + "工号={0}的考核责任人。", "AssessObjectJoinInImportPlugin_1",
                    "opmc-epa-formplugin",
                    new Object[]{userNumber});
            // The failure is recorded against the row's start index in the source file.
            log(billData.getStartIndex(), isForbiddenMsg, logger);
            return false;
        }
        return true;
    }



    /**
     * <p>日志错误信息</p>
     *
     * @param rowIndex 行数
     * @param errorMsg 错误信息
     * @param logger   日志记录
     */
    public void log(int rowIndex, String errorMsg, ImportLogger logger) {
        // Appends the message to a row's existing log entries and writes the cache back. A row
        // with no entries yet gets a new log entry that fail() marks as failed.
        Map<Integer, List<ImportLogger.ImportLog>> logCache = logger.getLogCache();

        // Only the first message for a row goes through fail(); later ones are only appended to
        // that row's list.
        if (logCache.get(rowIndex) != null) {
            logCache.get(rowIndex).add(new ImportLogger.ImportLog(errorMsg));
            logger.setLogCache(logCache);
        } else {
            logger.log(rowIndex, errorMsg).fail();
        }
    }
}
