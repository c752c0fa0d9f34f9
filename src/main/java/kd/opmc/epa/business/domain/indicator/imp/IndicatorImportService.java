/*
 * Builds a downloadable Excel template for importing indicators, with one sheet per area. For each
 * area map it loads the area configuration and keeps the fields marked as shown that the optional
 * field-permission JSON does not hide, ordered by seq. It then fills the rows from the indicators
 * already stored in the area instance. The export helper turns the sheets into a file URL wrapped
 * in a success Result. An empty input or an IO failure yields a failed Result with a message.
 */
package kd.opmc.epa.business.domain.indicator.imp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.domain.evaluating.entity.ContentFieldEntryEvaDto;
import kd.opmc.epa.business.domain.indicator.imp.entity.Result;
import kd.opmc.epa.business.domain.indicator.service.IndicatorObjDomainService;
import kd.opmc.epa.common.utils.export.EPAExportDataHelper;
import kd.opmc.epa.common.vo.ExportSheetBO;

/**
 * 指标导入服务
 */
public class IndicatorImportService {

    /**
     * The constructor is private because only the static methods are used.
     */
    private IndicatorImportService() {
    }

    /**
     * 生成指标导入模板：每个区域一页，列为区域配置中显示的字段（有区域权限 areaperm 时去掉无显示权限的字段），
     * 行为区域实例中已有的指标。区域参数：confid、entityConf、areaInsId，可选 areaperm
     */
    public static Result genTemplate(List<Map<String, Object>> areas) {
        if (areas == null || areas.isEmpty()) {
            return Result.fail(ResManager.loadKDString("没有可导出指标的区域。", "IndicatorImportService_0",
                    "opmc-epa-business"));
        }
        IndicatorObjDomainService indicatorObjDomainService = new IndicatorObjDomainService();
        List<ExportSheetBO> sheets = new ArrayList<>(areas.size());
        for (Map<String, Object> area : areas) {
            DynamicObject conf = BusinessDataServiceHelper.loadSingle(area.get("confid"), (String) area.get("entityConf"));
            // Areas whose configuration no longer exists are skipped without a message, so the
            // workbook can hold fewer sheets than the areas passed in.
            if (conf == null) {
                continue;
            }
            Set<Long> hiddenFields = getHiddenFields((String) area.get("areaperm"));
            // The column key is the field number. The header is the custom name when one is set,
            // otherwise the field's own name; for example, a field named X with a blank custom
            // name gets the header X.
            List<HRExportHeadObject> heads = conf.getDynamicObjectCollection("entryentity").stream()
                    .filter(field -> "1".equals(field.getString("showarea"))
                            && !hiddenFields.contains(field.getLong("areafield.id")))
                    .sorted(Comparator.comparingInt(field -> field.getInt("seq")))
                    .map(field -> new HRExportHeadObject(field.getString("areafield.number"),
                            HRStringUtils.isEmpty(field.getString("fieldcustname")) ? field.getString("areafield.name")
                                    : field.getString("fieldcustname")))
                    .collect(Collectors.toList());
            List<Map<String, Object>> rows = new ArrayList<>(10);
            DynamicObject areaIns = indicatorObjDomainService.loadAreaInstance(toLong(area.get("areaInsId")));
            if (areaIns != null) {
                for (DynamicObject indicator : areaIns.getDynamicObjectCollection("entryentity")) {
                    Map<String, Object> row = new HashMap<>(16);
                    for (HRExportHeadObject head : heads) {
                        // Reference values are reduced to their name so the sheet shows readable
                        // text, while plain values are copied as they are.
                        Object value = indicator.get(head.getKey());
                        row.put(head.getKey(), value instanceof DynamicObject ? ((DynamicObject) value).getString("name") : value);
                    }
                    rows.add(row);
                }
            }
            // The sheet name falls back to the entityName entry of the area map, which is null
            // when that entry is absent.
            String sheetName = HRStringUtils.isEmpty(conf.getString("areacustname")) ? (String) area.get("entityName")
                    : conf.getString("areacustname");
            sheets.add(new ExportSheetBO(sheetName, rows, heads));
        }
        try {
            return Result.success(EPAExportDataHelper.getExportExcelUrl(
                    ResManager.loadKDString("指标导入模板", "IndicatorImportService_1", "opmc-epa-business"), sheets));
        } catch (IOException e) {
            return Result.fail(e.getMessage());
        }
    }

    private static Set<Long> getHiddenFields(String areaPerm) {
        if (HRStringUtils.isEmpty(areaPerm)) {
            return new HashSet<>(0);
        }
        // Only entries whose display flag is explicitly false are hidden, so a null flag keeps the
        // field visible.
        return JSON.parseArray(areaPerm, ContentFieldEntryEvaDto.class).stream()
                .filter(dto -> Boolean.FALSE.equals(dto.getFieldDisplayItem()))
                .map(ContentFieldEntryEvaDto::getAreaFieldId).collect(Collectors.toSet());
    }

    private static Long toLong(Object value) {
        // A non-numeric value makes Long.valueOf throw NumberFormatException. Null maps to 0,
        // which loadAreaInstance treats as no instance.
        return value == null ? 0L : Long.valueOf(String.valueOf(value));
    }
}
