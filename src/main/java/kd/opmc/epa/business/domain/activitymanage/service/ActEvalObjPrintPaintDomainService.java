/*
 * Renders the indicators of the selected evaluation objects into one HTML page and writes it to a
 * temporary file. For each object it reads the area rows and gets each row's area instance through
 * ActivityEvaluationObjectDomainService. It then writes one heading per person and one table per
 * area, with name, weight and score columns. The whole page is built in memory before any file is
 * written.
 */
package kd.opmc.epa.business.domain.activitymanage.service;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.common.constants.AssessRuleConstants;

/**
 * 评估对象指标打印：把所选评估对象考核表各指标区域的指标排成一份打印预览文件（HTML），返回其地址
 */
public class ActEvalObjPrintPaintDomainService {

    private static final Log LOG = LogFactory.getLog(ActEvalObjPrintPaintDomainService.class);

    /**
     * 生成打印预览文件，返回其 file: 地址；写文件失败时为空串
     */
    public String buildIndicatorPrintPdf(Object[] evalObjIds) {
        ActivityEvaluationObjectDomainService domainService = new ActivityEvaluationObjectDomainService();
        DynamicObject[] evalObjs = new ActivityEvaluationObjectEntityService()
                .loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", evalObjIds)});
        // The meta tag declares UTF-8 to match the encoding used when the bytes are written below.
        StringBuilder html = new StringBuilder("<html><head><meta charset=\"UTF-8\"></head><body>");
        for (DynamicObject evalObj : evalObjs) {
            html.append("<h2>").append(this.escape(evalObj.getString("employee.name"))).append("（")
                    .append(this.escape(evalObj.getString("employee.empnumber"))).append("）</h2>");
            for (DynamicObject areaEntry : evalObj.getDynamicObjectCollection("areaentry")) {
                DynamicObject areaIns = domainService.loadObjAreaInstance(areaEntry);
                if (areaIns == null) {
                    continue;
                }
                // Attachment areas keep the item label in keyactname instead of indctrname, so
                // this flag picks the column.
                boolean isAttach = AssessRuleConstants.ATTACH_AREA_PK.equals(areaEntry.getLong("areareg.id"));
                html.append("<h3>").append(this.escape(domainService.getAreaName(areaEntry))).append("</h3><table border=\"1\">");
                for (DynamicObject indicator : areaIns.getDynamicObjectCollection("entryentity")) {
                    // Weight and score are appended in their raw string form, and a null value
                    // gives an empty cell.
                    html.append("<tr><td>").append(this.escape(indicator.getString(isAttach ? "keyactname" : "indctrname")))
                            .append("</td><td>").append(indicator.get("weight") == null ? "" : indicator.get("weight"))
                            .append("</td><td>").append(indicator.get("indctrscore") == null ? "" : indicator.get("indctrscore"))
                            .append("</td></tr>");
                }
                html.append("</table>");
            }
        }
        html.append("</body></html>");
        try {
            File dir = new File(System.getProperty("java.io.tmpdir"), "epa-print");
            Files.createDirectories(dir.toPath());
            // The random UUID in the name keeps concurrent calls from overwriting each other's
            // files.
            File file = new File(dir, "indicator-" + UUID.randomUUID() + ".html");
            Files.write(file.toPath(), html.toString().getBytes(StandardCharsets.UTF_8));
            return file.toURI().toString();
        } catch (IOException e) {
            // The failure is only logged, so callers must check for an empty string rather than
            // catch an exception.
            LOG.error("buildIndicatorPrintPdf write failed", e);
            return "";
        }
    }

    /**
     * Ampersands are replaced first, because doing it after < or > would turn &lt; into &amp;lt;.
     * Example: a<b&c becomes a&lt;b&amp;c, and null becomes an empty string.
     */
    private String escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
