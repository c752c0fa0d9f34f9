/*
 * Fills the right panel of the parent evaluation detail form for whatever an area child form has
 * selected. showIndicatorDetailWithCoTask reads the first selected entry row and queries that
 * indicator's records through the application service. It then caches the indicator and area on
 * the parent, sets the title and visibility, and, when records exist, calls showEvaluationList,
 * which groups the records by flow node and opens the node form inside a container. showEmptyap
 * shows the placeholder instead. Every change is made on the parent view and pushed with
 * sendFormAction; without a parent, both display methods return unchanged. isShowBySelfAndPre is a
 * standalone visibility check that compares turnover order.
 */
package kd.opmc.epa.formplugin.web.utils;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.opmc.epa.business.application.service.evaluating.ActEvalObjDetailApplicationService;
import kd.opmc.epa.common.enums.activitymanage.AreaRegEnum;

/**
 * <p>描述:评估详情右侧面板的指标评估记录展示工具类</p>
 * The area forms are children of the evaluation detail form; these methods fill its right panel
 * ("otherevalap": title "indicatorlabel", the record list "evaluationlist", the "viewdetail" link,
 * the empty placeholder "emptyap") and leave in its page cache what its view-detail dialog reads
 * ("indicatorIds", "indctrArea").
 */
public class IndicatorDetailUtils {

    private static final String ENTRY_ENTITY = "entryentity";

    private static final String EVALUATION_LIST = "evaluationlist";

    /**
     * Joins node id, name and weight into one map key, e.g. "7__SEPARATOR__Review__SEPARATOR__30".
     */
    private static final String SEPARATOR = "__SEPARATOR__";

    private IndicatorDetailUtils() {
    }

    /**
     * 同一节点下"本人及之前"的查看范围：本人的记录可见，其余仅当记录角色的轮次在当前角色之前时可见
     *
     * @param permissionConfig 当前任务的查看权限，含当前角色轮次 turnoversort 及记录角色轮次 histurnoversort
     */
    public static boolean isShowBySelfAndPre(Map<String, Object> permissionConfig, long modifierId, long currUserId) {
        // A user always sees their own records, whatever the permission config holds.
        if (modifierId == currUserId) {
            return true;
        }
        Object hisTurnoverSort = permissionConfig.get("histurnoversort");
        Object turnoverSort = permissionConfig.get("turnoversort");
        // A missing or non-numeric order hides the record. The comparison is strict: with
        // histurnoversort 1 and turnoversort 2 the record is shown, and with 2 and 2 it is hidden.
        if (!(hisTurnoverSort instanceof Number) || !(turnoverSort instanceof Number)) {
            return false;
        }
        return ((Number) hisTurnoverSort).intValue() < ((Number) turnoverSort).intValue();
    }

    /**
     * 显示空的指标面板，标题取区域页面缓存中的区域名称
     *
     * @param titleCacheKey 区域名称在区域页面缓存中的键
     */
    public static void showEmptyap(IFormView view, String titleCacheKey) {
        IFormView parentView = view.getParentView();
        // With no parent there is no panel to change.
        if (parentView == null) {
            return;
        }
        setLabelText(parentView, view.getPageCache().get(titleCacheKey));
        parentView.setVisible(Boolean.FALSE, "viewdetail", "otherevaltitle", EVALUATION_LIST);
        parentView.setVisible(Boolean.TRUE, "otherevalap", "emptyap");
        // clickedId holds the title cache key here, whereas the indicator path stores an indicator
        // id.
        parentView.getPageCache().put("clickedId", titleCacheKey);
        // The changes were made on the parent view, so they must be sent to it explicitly to take
        // effect.
        view.sendFormAction(parentView);
    }

    /**
     * 显示分录选中指标在本流程中已处理任务、当前任务及其协办任务的评估记录
     *
     * @param indctrArea 指标所在区域
     * @param areaMarker 区域标识
     */
    public static void showIndicatorDetailWithCoTask(EntryGrid entryGrid, IFormView view, AreaRegEnum indctrArea,
            String areaMarker) {
        int[] selectRows = entryGrid.getSelectRows();
        IFormView parentView = view.getParentView();
        DynamicObjectCollection entry = view.getModel().getEntryEntity(ENTRY_ENTITY);
        // Returns without changing anything when nothing is selected, there is no parent, or the
        // selected index lies beyond the current entry rows. Only the first selected row is used.
        if (selectRows == null || selectRows.length == 0 || parentView == null || selectRows[0] >= entry.size()) {
            return;
        }
        DynamicObject indicatorRow = entry.get(selectRows[0]);
        Long indicatorId = indicatorRow.getLong("indicator.id");
        List<Long> indicatorIds = Collections.singletonList(indicatorId);
        // The task comes from the parent's show parameters, and the cast expects a Long or null.
        Long taskId = (Long) parentView.getFormShowParameter().getCustomParam("taskId");
        Map<Long, List<DynamicObject>> recordHisMap = new ActEvalObjDetailApplicationService()
                .queryIndEvalRecordWithCoTask(indicatorIds, indctrArea, taskId);
        // An indicator missing from the query result is treated like one with no records.
        List<DynamicObject> hisList = recordHisMap.getOrDefault(indicatorId, Collections.emptyList());
        // 查看明细弹窗从父页面缓存读取指标和区域
        parentView.getPageCache().put("indicatorIds", SerializationUtils.toJsonString(indicatorIds));
        parentView.getPageCache().put("indctrArea", SerializationUtils.toJsonString(indctrArea));
        // clickedId is the indicator id as text, unlike showEmptyap, which stores a cache key.
        parentView.getPageCache().put("clickedId", String.valueOf(indicatorId));
        // Attach-area rows are titled by their key-activity name; all other rows use the indicator
        // name.
        setLabelText(parentView, indicatorRow.getString(indctrArea == AreaRegEnum.ATTACH_AREA ? "keyactname"
                : "indicator.indctrname"));
        parentView.setVisible(Boolean.TRUE, "otherevalap", "otherevaltitle");
        // With records, the list and view-detail link are shown and the placeholder is hidden;
        // without records, the reverse.
        parentView.setVisible(!hisList.isEmpty(), "viewdetail", EVALUATION_LIST);
        parentView.setVisible(hisList.isEmpty(), "emptyap");
        if (!hisList.isEmpty()) {
            // Integer.MAX_VALUE puts no cap on the roles shown per node in this panel.
            showEvaluationList(hisList, parentView, EVALUATION_LIST, Integer.MAX_VALUE, areaMarker, indctrArea);
        }
        view.sendFormAction(parentView);
    }

    /**
     * 在容器中按节点展示评估记录：节点（id、名称、权重）- 各角色处理人的得分与评语
     *
     * @param hisList      按任务先后排列的指标评估记录行
     * @param containerKey 展示的容器
     * @param maxRoleCount 每个节点最多展示的角色数
     */
    public static void showEvaluationList(List<DynamicObject> hisList, IFormView view, String containerKey,
            int maxRoleCount, String areaMarker, AreaRegEnum indctrArea) {
        // Insertion order keeps each node where its first record appears in the task-ordered list.
        LinkedHashMap<String, Object> nodeMap = new LinkedHashMap<>(16);
        for (DynamicObject his : hisList) {
            BigDecimal nodeWeight = his.getBigDecimal("indflowrutask.flowrunode.nodeweight");
            // A null weight leaves the last key part empty, and 30.00 becomes "30".
            String nodeKey = his.getLong("indflowrutask.flowrunode.id") + SEPARATOR
                    + his.getString("indflowrutask.flowrunode.name") + SEPARATOR
                    + (nodeWeight == null ? "" : nodeWeight.stripTrailingZeros().toPlainString());
            @SuppressWarnings("unchecked")
            List<Map<String, Object>> itemList = (List<Map<String, Object>>) nodeMap.computeIfAbsent(nodeKey,
                    key -> new ArrayList<Map<String, Object>>(10));
            // The node key is created before this check, so a full node still appears. Records
            // past maxRoleCount are dropped, keeping the earliest ones; with 0, every node has an
            // empty list.
            if (itemList.size() >= maxRoleCount) {
                continue;
            }
            Map<String, Object> item = new HashMap<>(16);
            item.put("flowruroleName", his.getString("indflowrutask.flowrurole.name"));
            item.put("modifierName", his.getString("indflowrutask.handler.name"));
            item.put("modifierPicturefield", his.getString("indflowrutask.handler.picturefield"));
            BigDecimal soe = his.getBigDecimal("soe");
            // A null score leaves the "soe" key out of the map rather than storing null.
            if (soe != null) {
                item.put("soe", soe.stripTrailingZeros().toPlainString());
            }
            item.put("evaldesc", his.getString("eval"));
            itemList.add(item);
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("epa_actevalind_flownode");
        showParameter.setStatus(OperationStatus.VIEW);
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey(containerKey);
        // The grouped records go to the node form as a fastjson string custom parameter, alongside
        // the role cap, the area marker and the area enum name.
        showParameter.setCustomParam("flowNodeMap", JSON.toJSONString(nodeMap));
        showParameter.setCustomParam("maxRoleCount", maxRoleCount);
        showParameter.setCustomParam("areaMarker", areaMarker);
        showParameter.setCustomParam("indctrArea", indctrArea.name());
        showParameter.setHasRight(Boolean.TRUE);
        view.showForm(showParameter);
    }

    /**
     * A view without the label control is left unchanged.
     */
    private static void setLabelText(IFormView view, String text) {
        Label label = view.getControl("indicatorlabel");
        if (label != null) {
            label.setText(text);
        }
    }
}
