/*
 * Links a results import to the list page that starts it, then checks, saves and logs the imported
 * performance-summary rows. When the start page loads, the activity, node index and selected ids
 * are copied from the hosting list view into the import's extension parameters as JSON.
 * beforeInitValidator reads them back and builds MpResultScoreValidator from the objects awaiting
 * summary, keyed by performance-file number. Before the save, each row takes its employee from its
 * performance file; after it, the saved rows are written to the modification log as a result
 * import. The reference-data hooks limit the fields loaded per lookup and drop duplicate employees
 * that share an employee number.
 */
package kd.opmc.epa.formplugin.web.activitymanage.performsummary;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hr.impt.common.enu.ValidatorEnum;
import kd.hr.impt.common.plugin.AfterCallOperationEventArgs;
import kd.hr.impt.common.plugin.AfterLoadStartPageEventArgs;
import kd.hr.impt.common.plugin.AfterQueryRefBdEventArgs;
import kd.hr.impt.common.plugin.BeforeCallOperationEventArgs;
import kd.hr.impt.common.plugin.BeforeInitValidatorEventArgs;
import kd.hr.impt.common.plugin.BeforeQueryRefBdEventArgs;
import kd.hr.impt.common.plugin.HRImportPlugin;
import kd.opmc.epa.business.domain.mp.enums.MpSopGenWayEnum;
import kd.opmc.epa.business.domain.perfsumcal.service.PerfSumResultDomainService;

public class MpResultImportListPlugin extends HRDataBaseList implements HRImportPlugin {

    private static final Log LOG = LogFactory.getLog(MpResultImportListPlugin.class);

    @Override
    public void afterLoadStartPage(AfterLoadStartPageEventArgs e) {
        // The event's page id locates the embedded list view, and getViewNoPlugin gives its show
        // parameters, where MpResultImportPagePlugin put the custom params.
        IFormView viewNoPlugin = SessionManager.getCurrent().getViewNoPlugin(e.getPageId());
        FormShowParameter formShowParameter = viewNoPlugin.getFormShowParameter();
        Long activityId = (Long) formShowParameter.getCustomParam("activity");
        Integer nodeIndex = (Integer) formShowParameter.getCustomParam("nodeindex");
        Object selectIds = formShowParameter.getCustomParam("selectIds");

        // Serialising and re-parsing turns whatever collection selectIds arrived as into a
        // List<Long>, so it is written out as a plain JSON array.
        List<Long> selectIdList = JSONObject.parseArray(JSONObject.toJSONString(selectIds), Long.class);

        Map<String, Object> customParams = new HashMap<>(16);
        customParams.put("activity", activityId);
        customParams.put("nodeindex", nodeIndex);
        customParams.put("selectIds", selectIdList);

        // The extension parameters are the only channel to the validator stage, and
        // beforeInitValidator reads back exactly the keys activity, nodeindex and selectIds.
        e.setExtParams(JSONObject.toJSONString(customParams));
    }

    @Override
    public void beforeInitValidator(BeforeInitValidatorEventArgs args) {
        String extParams = args.getExtParams();
        Map extParamMap = JSONObject.parseObject(extParams, Map.class);

        // After JSON parsing, the activity id may come back as Integer or Long depending on its
        // size, so it goes through Number rather than a direct cast.
        Long activityId = ((Number) extParamMap.get("activity")).longValue();
        Integer nodeIndex = (Integer) extParamMap.get("nodeindex");
        String selectIds = String.valueOf(extParamMap.get("selectIds"));
        JSONArray.parseArray(selectIds, Long.class);

        PerfSumResultDomainService PERF_SUM_RESULT_DOMAIN_SERVICE = new PerfSumResultDomainService();

        long startTime1 = System.currentTimeMillis();
        DynamicObject[] evaObjArr = PERF_SUM_RESULT_DOMAIN_SERVICE.queryToBePerfSumObj4Import(activityId, nodeIndex);
        long startTime1_1 = System.currentTimeMillis();
        LOG.info(MessageFormat.format("#1#MpResultImportListPlugin#beforeInitValidator#queryToBePerfSumObj cost:{0} ms", (startTime1_1 - startTime1)));

        // When two objects share a perffile.number, the later one wins: with A then B both
        // numbered P01, the map holds P01→B. The map and the activity id are the validator's only
        // inputs.
        Map<String, DynamicObject> evaObjMap = Arrays.stream(evaObjArr).collect(Collectors.toMap(dy -> dy.getString("perffile.number"), Function.identity(), (v1, v2) -> v2));

        args.setValidator(ValidatorEnum.CUSTOM_VALIDATOR, new MpResultScoreValidator(activityId, evaObjMap));
    }

    @Override
    public void beforeCallOperation(BeforeCallOperationEventArgs args) {
        HRImportPlugin.super.beforeCallOperation(args);

        Object[] dynamicObjects = args.getDynamicObjects();
        for (Object dynamicObject : dynamicObjects) {
            DynamicObject dy = (DynamicObject) dynamicObject;
            // The row's employee is overwritten with the referenced performance file's employee,
            // so the saved value always follows the file. This needs employee among the perffile
            // select fields in beforeQueryRefBd.
            dy.set("employee", dy.get("perffile.employee"));
        }

    }

    @Override
    public void afterCallOperation(AfterCallOperationEventArgs args) {


        long startTime3 = System.currentTimeMillis();
        DynamicObject[] evaObjArr = args.getDynamicObjects();
        long startTime3_1 = System.currentTimeMillis();
        LOG.info(MessageFormat.format("#3-1#MpResultImportListPlugin#afterCallOperation#getDynamicObjects cost:{0} ms", (startTime3_1 - startTime3)));

        // When no rows were saved, nothing is logged.
        if (evaObjArr == null || evaObjArr.length <= 0) {
            return;
        }

        DynamicObjectCollection dyColl = new DynamicObjectCollection();
        dyColl.addAll(Arrays.asList(evaObjArr));


        long startTime4 = System.currentTimeMillis();
        PerfSumResultDomainService PERF_SUM_RESULT_DOMAIN_SERVICE = new PerfSumResultDomainService();
        // Every saved row goes to the modification log in one call, tagged with RESULT_IMPORT as
        // the generation way.
        PERF_SUM_RESULT_DOMAIN_SERVICE.addMpResultModifyLog(dyColl, null, MpSopGenWayEnum.RESULT_IMPORT);
        long startTime4_1 = System.currentTimeMillis();
        LOG.info(MessageFormat.format("#3-2#MpResultImportListPlugin#afterCallOperation#addMpResultModifyLog cost:{0} ms", (startTime4_1 - startTime4)));
    }

    @Override
    public void afterQueryRefBd(AfterQueryRefBdEventArgs args) {
        HRImportPlugin.super.afterQueryRefBd(args);
        String fieldId = args.getFieldId();
        DynamicObject[] datas = args.getDatas();

        if (StringUtils.equals(fieldId, "employee")) {
            // Only lookups with several candidates are reduced: the first row for each empnumber
            // is kept, so E1, E1, E2 become two rows. A single match passes untouched, and the
            // order of the rows kept is whatever the HashMap gives.
            if (datas != null && datas.length > 1) {
                Map<String, DynamicObject> collect = Arrays.stream(datas).collect(Collectors.toMap(data -> data.getString("empnumber"), Function.identity(), (v1, v2) -> v1));

                args.setDatas(collect.values().toArray(new DynamicObject[0]));
            }
        }
    }

    @Override
    public void beforeQueryRefBd(BeforeQueryRefBdEventArgs args) {
        String fieldId = args.getFieldId();
        if (StringUtils.equals(fieldId, "perffile")) {
            // employee is loaded with the performance file so that beforeCallOperation can read
            // perffile.employee.
            LinkedHashSet<String> fields = new LinkedHashSet<>(4);
            fields.add("id");
            fields.add("number");
            fields.add("employee");
            args.setSelectFields(fields);
        } else if (StringUtils.equals(fieldId, "activity") || StringUtils.equals(fieldId, "affiliateadminorg")) {
            LinkedHashSet<String> fields = new LinkedHashSet<>(4);
            fields.add("id");
            fields.add("number");
            fields.add("name");
            args.setSelectFields(fields);
        } else if (StringUtils.equals(fieldId, "employee")) {
            // empnumber has to be loaded because afterQueryRefBd groups employee matches by it.
            LinkedHashSet<String> fields = new LinkedHashSet<>(4);
            fields.add("id");
            fields.add("empnumber");
            fields.add("name");
            args.setSelectFields(fields);
        }
    }

}
