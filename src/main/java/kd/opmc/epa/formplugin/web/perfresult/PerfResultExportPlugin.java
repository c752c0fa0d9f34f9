/*
 * Expands each exported performance result row into one row per related level result and overall
 * (dimension) result. afterQueryData collects the exported result ids, loads the epa_overallresult
 * and epa_levelresult records whose boid is one of them, and groups them by the result number into
 * two maps kept as plugin state. beforeWriteData then uses those maps to clone the template row
 * once per related record, filling cells from that record. beforeCreateHeaderColumn trims
 * multi-language flex columns to the request language. afterQueryData must run before
 * beforeWriteData, or the maps are empty and no rows are expanded.
 */
package kd.opmc.epa.formplugin.web.perfresult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.expt.common.plugin.AfterQueryDataEventArgs;
import kd.hr.expt.common.plugin.BeforeCreateHeaderColumnEventArgs;
import kd.hr.expt.common.plugin.BeforeWriteDataEventArgs;
import kd.hr.expt.common.plugin.HRExportPlugin;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hies.business.export.ExportHeaderWriterFormat;

public class PerfResultExportPlugin implements HRExportPlugin {

    private static final Log LOG = LogFactory.getLog(PerfResultExportPlugin.class);

    /**
     * Overall results keyed by boid.number. The map is rebuilt by every afterQueryData and drained
     * by processTplData, which removes each key as it uses it.
     */
    private final Map<String, List<DynamicObject>> allResultMap = new ConcurrentHashMap<>(16);

    /**
     * Level results keyed by boid.number, with the same fill and drain cycle as the overall map.
     */
    private final Map<String, List<DynamicObject>> levelResultMap = new ConcurrentHashMap<>(16);

    @Override
    public void afterQueryData(AfterQueryDataEventArgs args) {
        List<Map<String, Map<Object, DynamicObject>>> queryDataList = args.getQueryDataList();
        List<Long> resultIds = new ArrayList<>(10);
        // Ids are gathered across all query data maps, so one load per result entity serves the
        // whole batch.
        for (Map<String, Map<Object, DynamicObject>> dataMap : queryDataList) {
            Map<Object, DynamicObject> perfResultData = dataMap.get("epa_performanceresult");
            resultIds.addAll(perfResultData.values().stream().map(resultDy -> resultDy.getLong("id")).collect(Collectors.toList()));
        }
        //查询并解析维度等级结果
        HRBaseServiceHelper overAllResultHelper = new HRBaseServiceHelper("epa_overallresult");
        DynamicObject[] allResultDys = overAllResultHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("boid", "in", resultIds)});
        // Clearing first drops groups left over from an earlier query batch before the new ones
        // are added.
        allResultMap.clear();
        // Groups records by their result number. For example, three overall results with boid
        // numbers A, A and B give A with two records and B with one.
        allResultMap.putAll(Arrays.stream(allResultDys).collect(Collectors.groupingBy(dy -> dy.getString("boid.number"))));
        //查询并解析汇总等级结果
        HRBaseServiceHelper levelResultHelper = new HRBaseServiceHelper("epa_levelresult");
        DynamicObject[] levelResultDys = levelResultHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("boid", "in", resultIds)});
        levelResultMap.clear();
        levelResultMap.putAll(Arrays.stream(levelResultDys).collect(Collectors.groupingBy(dy -> dy.getString("boid.number"))));
    }

    @Override
    public void beforeCreateHeaderColumn(BeforeCreateHeaderColumnEventArgs args) {
        HRExportPlugin.super.beforeCreateHeaderColumn(args);
        Lang lang = RequestContext.get().getLang();
        List<ExportHeaderWriterFormat> headerWriterFormats = args.getHeaderWriterFormats();
        //过滤多语言字段
        for (ExportHeaderWriterFormat headerWriterFormat : headerWriterFormats) {
            Map<String, List<String>> flexColumn = headerWriterFormat.getFlexColumn();
            Map<String, List<String>> newFlexColumn = new HashMap<>(16);
            flexColumn.forEach((key, values) -> {
                // A value is kept only when it contains lang.name(). Keys with no match are absent
                // from newFlexColumn, so putAll leaves their original values untouched.
                List<String> newValues = values.stream().filter(value -> value.contains(lang.name())).collect(Collectors.toList());
                if (!CollectionUtils.isEmpty(newValues)) {
                    newFlexColumn.put(key, newValues);
                }
            });
            if (!ObjectUtils.isEmpty(newFlexColumn)) {
                flexColumn.putAll(newFlexColumn);
            }
        }
    }

    /**
     * 设置维度等级和汇总等级字段值
     */
    @Override
    public void beforeWriteData(BeforeWriteDataEventArgs args) {
        List<Map<Integer, Map<String, Object>>> tplDataRows = args.getTplDataRows();
        Map<String, Integer> entityIdStartIndex = args.getEntityIdStartIndex();
        // Only the presence of a start index matters here; it signals that the entity's fields are
        // in the export, and the index value is not used.
        Integer levelResult = entityIdStartIndex.get("epa_levelresult");
        // Both passes expand the same first row, the template, which is removed once they have run.
        if (levelResult != null) {
            processTplData(args, tplDataRows, levelResultMap);
        }
        Integer overAllResult = entityIdStartIndex.get("epa_overallresult");
        if (overAllResult != null) {
            processTplData(args, tplDataRows, allResultMap);
        }
        if (levelResult != null || overAllResult != null) {
            tplDataRows.remove(0);
        }
    }

    private void processTplData(BeforeWriteDataEventArgs args, List<Map<Integer, Map<String, Object>>> tplDataRows, Map<String, List<DynamicObject>> resultMap) {
        // The first row is used as a pattern, and copies are appended at the end. If no result
        // number is found or no records match, the rows are left as they are.
        Map<Integer, Map<String, Object>> templateRow = tplDataRows.get(0);
        // This finds the cell whose key is boid.number. The empty-map fallback leaves perfNumber
        // null, which ends the method.
        Map<String, Object> perfNumberFieldMap = templateRow.values().stream()
                .filter(dataInfo -> HRStringUtils.equals(dataInfo.get("key"), "boid.number"))
                .findFirst()
                .orElseGet(HashMap::new);
        String perfNumber = (String) perfNumberFieldMap.get("val");
        if (HRStringUtils.isEmpty(perfNumber)) {
            return;
        }
        // Using remove rather than get means each result number expands only once; a later row
        // with the same number finds no records.
        List<DynamicObject> resultDys = resultMap.remove(perfNumber);
        if (ObjectUtils.isEmpty(resultDys)) {
            return;
        }
        for (DynamicObject resultDy : resultDys) {
            Map<Integer, Map<String, Object>> newRow = new HashMap<>(16);
            for (Map.Entry<Integer, Map<String, Object>> templateCell : templateRow.entrySet()) {
                // Each cell map is copied so that the clones share no map with the template or
                // with each other.
                Map<String, Object> newValue = new HashMap<>(16);
                Map<String, Object> value = templateCell.getValue();
                for (Map.Entry<String, Object> entry : value.entrySet()) {
                    newValue.put(entry.getKey(), entry.getValue());
                }
                String key = (String) newValue.get("key");
                Object val = resultDy.get(key);
                // Reference values are written as the related record's name, and other values as
                // their string form.
                if (val instanceof DynamicObject) {
                    newValue.put("val", ((DynamicObject) val).getString("name"));
                } else {
                    newValue.put("val", resultDy.getString(key));
                }
                newRow.put(templateCell.getKey(), newValue);
            }
            tplDataRows.add(newRow);
        }
        // The same list object is passed back, now holding the appended clones.
        args.setTplDataRows(tplDataRows);
    }
}
