/*
 * Adjusts the lists of a performance-summary activity using the summary settings that
 * PerfSumResultDomainService returns for the activity id. setScoreAndLevel installs a data
 * provider that, page by page, swaps the level code in mplop for its display name and rounds the
 * score in mpsop to the configured precision. decimalDisplayeFormatHandle gives one decimal column
 * a display pattern with the same number of places. Each method loads the settings on its own, and
 * the two share no state.
 */
package kd.opmc.epa.formplugin.web.activitymanage.performsummary.utils;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.list.DecimalListColumn;
import kd.bos.mvc.list.ListDataProvider;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.domain.activitymanage.enums.ScalaTypeEnum;
import kd.opmc.epa.business.domain.perfsumcal.entity.PerfSumResultSetBo;
import kd.opmc.epa.business.domain.perfsumcal.service.PerfSumResultDomainService;

public class ListUtil {
    public ListUtil() {
    }
    public static void setScoreAndLevel(BeforeCreateListDataProviderArgs args, Long activityId) {
        PerfSumResultDomainService PERF_SUM_RESULT_DOMAIN_SERVICE = new PerfSumResultDomainService();
        PerfSumResultSetBo perfSumResultSetBo = PERF_SUM_RESULT_DOMAIN_SERVICE.getPerfSumDataDealSetByActivityId(activityId, false);
        // The precision is held in a one-element array so the anonymous provider can change it.
        // The first row that finds it empty sets it to "2", and later rows and pages reuse that
        // value.
        String[] numAccuracy = new String[]{perfSumResultSetBo.getNumAccuracy()};
        String scaleType = perfSumResultSetBo.getScaleType();
        Long perfLevelId = perfSumResultSetBo.getPerfLevelId();
        Map<String, String> levelNameMap = perfSumResultSetBo.getLevelNameMap();
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                DynamicObjectCollection rows = super.getData(start, limit);
                if (rows.isEmpty()) {
                    return rows;
                }
                for (DynamicObject row : rows) {
                    // Codes are mapped only when the settings name a level scheme. A code with no
                    // entry in levelNameMap leaves the field as null.
                    if (perfLevelId != null) {
                        String lop = row.getString("mplop");
                        row.set("mplop", levelNameMap.get(lop));
                    }

                    BigDecimal sop = row.getBigDecimal("mpsop", true);
                    if (HRStringUtils.isEmpty(numAccuracy[0])) {
                        numAccuracy[0] = "2";
                    }

                    // The rounding type comes from the ScalaTypeEnum entry for scaleType. For
                    // example, precision "2" turns 87.456 into 87.46 or 87.45, depending on that
                    // type. A null score is written back unchanged.
                    if (sop != null) {
                        sop = sop.setScale(Integer.parseInt(numAccuracy[0]), ScalaTypeEnum.get(scaleType).getType());
                    }

                    row.set("mpsop", sop);
                }
                return rows;
            }
        });
    }

    public static void decimalDisplayeFormatHandle(BeforeCreateListColumnsArgs args, Long activityId, String columkey) {

        PerfSumResultDomainService PERF_SUM_RESULT_DOMAIN_SERVICE = new PerfSumResultDomainService();
        PerfSumResultSetBo perfSumResultSetBo = PERF_SUM_RESULT_DOMAIN_SERVICE.getPerfSumDataDealSetByActivityId(activityId, false);
        String numAccuracy = perfSumResultSetBo.getNumAccuracy();
        if (HRStringUtils.isNotEmpty(numAccuracy)) {
            // The pattern is "#", then a dot and one "#" per place. For example, "3" gives "#.###"
            // and "0" gives "#". An empty precision leaves the column's format untouched.
            int numAccuracyInt = Integer.parseInt(numAccuracy);
            StringBuilder displayFormatStr = new StringBuilder("#");
            for (int i = 0; i < numAccuracyInt; ++i) {
                if (i == 0) {
                    displayFormatStr.append(".");
                }
                displayFormatStr.append("#");
            }
            DecimalListColumn listColumn = (DecimalListColumn)args.getListColumn(columkey);
            // The cast expects columkey to name a decimal column. If no column is found, nothing
            // is set.
            if (listColumn != null) {
                listColumn.setDisplayFormatString(displayFormatStr.toString());
            }
        }
    }
}
