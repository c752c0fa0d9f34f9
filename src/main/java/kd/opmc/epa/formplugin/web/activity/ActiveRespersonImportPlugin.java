/*
 * Customizes batch import of activity responsible-person data: rows are always matched and
 * overwritten by perffile plus activity, and rows whose responsible user is disabled are dropped
 * before saving. setContext hides and locks the import-type and key-field controls. The default
 * type, the default key fields and the allowed key-field list all name the same two fields.
 * beforeSave looks up all responsible-person numbers in one query, then removes the rows of
 * disabled users and records a failure for each.
 */
package kd.opmc.epa.formplugin.web.activity;

import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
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

public class ActiveRespersonImportPlugin extends BatchImportPlugin {

    private static final Log LOGGER = LogFactory.getLog(ActiveRespersonImportPlugin.class);


    /**
     * 隐藏导入类型和编码配置
     */
    @Override
    public BatchImportPlugin setContext(RequestContext rc, ImportContext ctx,  List<String> oldcontext) {

        // The import form is reached by reading the private field "view" of the ImportContext
        // through reflection. If that field is missing or unreadable, the error is logged and
        // rethrown as a system-error KDBizException, so super.setContext never runs.
        try {
            Field view = ctx.getClass().getDeclaredField("view");
            ReflectionUtils.makeAccessible(view);
            try {
                // 获取当前页面
                IFormView formView = (FormView) view.get(ctx);
                formView.setVisible(false,"radiofield","radiofield2");
                // 设置编码项不可编辑
                formView.setEnable(false,"keyfields");
                // updateView pushes the disabled state of keyfields to the client.
                formView.updateView("keyfields");
            } catch (IllegalAccessException e) {
                LOGGER.error(e.getMessage());
                throw new KDBizException(e, BosErrorCode.systemError);
            }
        } catch (NoSuchFieldException e) {
            LOGGER.error(e.getMessage());
            throw new KDBizException(e, BosErrorCode.systemError);
        }
        return super.setContext(rc, ctx, oldcontext);
    }

    /**
     * "override" here and "perffile,activity" below are the defaults, since setContext hides or
     * disables the controls for changing them.
     */
    public String getDefaultImportType() {
        return "override";
    }

    public String getDefaultKeyFields() {
        return "perffile,activity";
    }

    @Override
    public List<ComboItem> getOverrideFieldsConfig() {
        // Only options whose value is exactly "perffile" or "activity" survive, so the list
        // matches getDefaultKeyFields; the parent's order is kept.
        List<ComboItem> comboItems = super.getOverrideFieldsConfig();
        //根据业务需要，只允许按活动和人员编码来编码，其他字段均不可作为编码进行导入覆盖更新。
        return comboItems.stream().filter(comboItem ->
                comboItem.getValue().equals("perffile") || comboItem.getValue().equals("activity")
        ).collect(Collectors.toList());
    }

    @Override
    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
        super.beforeSave(billdatas, logger);
        Iterator<ImportBillData> it = billdatas.iterator();
        // Numbers come only from rows with a resperson object and a non-null number; duplicates
        // are kept, which is harmless for the IN filter. If no row has one, nothing is removed.
        List<String> userNums = billdatas.stream().filter(billData -> billData.getData().getJSONObject("resperson")!=null)
                .filter(billData -> billData.getData().getJSONObject("resperson").getString("number")!=null)
                .map(billData -> billData.getData().getJSONObject("resperson").getString("number")).collect(Collectors.toList());
        if(!userNums.isEmpty()){
            DynamicObjectCollection users = QueryServiceHelper.query("bos_user", "id,number, isforbidden",
                    new QFilter("number", "in", userNums).toArray());
            // On a repeated number the later value wins through the merge function, so toMap never
            // throws; numbers absent from bos_user are missing from the map.
            Map<String, Boolean> userForbiddenMap = users.stream().collect(Collectors.toMap(user -> user.getString("number"),
                    user -> user.getBoolean("isforbidden"), (v1, v2) -> v2));

            // Removal goes through this iterator, so walking billdatas raises no
            // ConcurrentModificationException; empty rows are skipped.
            while (it.hasNext()) {
                ImportBillData billData = it.next();
                if(!billData.isEmpty()){
                    removeIfUserForbidden(it,billData,userForbiddenMap,logger);
                }
            }
        }
    }

    private Boolean removeIfUserForbidden(Iterator<ImportBillData> it,ImportBillData billData,Map<String, Boolean> userForbiddenMap,ImportLogger logger){
        JSONObject resperson = billData.getData().getJSONObject("resperson");
        String userNumber = resperson == null ? null : resperson.getString("number");
        // A row is removed only when the map holds TRUE for its number; an unknown number (null
        // lookup) or FALSE keeps the row and returns true.
        if(StringUtils.isNotEmpty(userNumber) && Boolean.TRUE.equals(userForbiddenMap.get(userNumber))){
            it.remove();
            String isForbiddenMsg = ResManager.loadKDString("导入失败，导入时找不到考核责任人.工号={0}的考核责任人。", "ActiveRespersonImportPlugin_1", "opmc-epa-formplugin", new Object[]{userNumber});
            log(billData.getStartIndex(),isForbiddenMsg,logger);
            return false;
        }
        return true;
    }

    public void log(int rowIndex, String errorMsg,ImportLogger logger) {

        // When the row already has entries, the message joins its list and the cache is written
        // back; otherwise logger.log creates a new entry marked failed.
        Map<Integer, List<ImportLogger.ImportLog>> logCache = logger.getLogCache();
        if(logCache.get(rowIndex)!=null){
            logCache.get(rowIndex).add(new ImportLogger.ImportLog(errorMsg));
            logger.setLogCache(logCache);
        }else{
            logger.log(rowIndex, errorMsg).fail();
        }
    }

}
