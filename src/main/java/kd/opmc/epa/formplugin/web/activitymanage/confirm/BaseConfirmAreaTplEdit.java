/*
 * Base of the result-confirmation detail dialogs (one indicator's evaluations, the summary card).
 * It fills the evaluation record cards and the indicator's configured fields, and decides what the
 * viewer may see: the fields hidden by the show parameter "permMap" (see ListUtils), its score show
 * scopes, and, for the confirming employee, the anonymity of the evaluation flow's nodes.
 */
package kd.opmc.epa.formplugin.web.activitymanage.confirm;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Label;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.evaluating.ActEvalObjDetailApplicationService;
import kd.opmc.epa.business.domain.activitymanage.enums.ScalaTypeEnum;
import kd.opmc.epa.business.domain.activitymanage.service.ActivityEvaluationObjectDomainService;
import kd.opmc.epa.common.enums.evaloverall.ProcPermAnonymityEnum;

/**
 * 结果确认-评估详情模板基类
 */
public abstract class BaseConfirmAreaTplEdit extends HRDataBaseEdit {

    /** 评估记录卡片分录 */
    protected static final String RECORD_ENTRY = "evalrecordentry";
    /** 评估记录卡片的固定字段：评估人、节点、角色、得分、评语 */
    private static final String[] RECORD_FIELDS = {"handler", "flowrunode", "flowrurole", "soe", "eval"};

    /**
     * 标题：“指标名称的评估详情”
     */
    protected void setLableAp(DynamicObject indicatorDy) {
        // The localized pattern is loaded under key BaseConfirmAreaTplEdit_0, and its {0}
        // placeholder is filled with the indicator's indctrname value.
        this.getView().setFormTitle(new LocaleString(ResManager.loadKDString("{0}的评估详情", "BaseConfirmAreaTplEdit_0",
                "opmc-epa-formplugin", indicatorDy.getString("indctrname"))));
    }

    /**
     * 评估记录卡片：每条记录一张（按任务先后），含固定字段及区域配置的、记录上有的指标字段；
     * setHiddenColFieldSet 的字段整列隐藏，得分仅显示结果时隐藏各卡得分，评语仅最后一人显示时隐藏其余卡的评语，
     * 匿名时隐藏他人的评估人
     */
    protected void initEvalRecordInfo(DynamicObject[] evalRecords, DynamicObject conf) {
        // The first three entries must stay handler, flowrunode and flowrurole, because the row
        // builder below fills indexes 0 to 2 from the record's task and reads only the rest
        // straight from the record.
        List<String> fields = new ArrayList<>(Arrays.asList(RECORD_FIELDS));
        for (String field : this.getConfigFields(conf)) {
            // A configured field is added once, and only if the first record has that property, so
            // all records are taken to share the first one's shape; with no records, no extra
            // columns are added.
            if (!fields.contains(field) && evalRecords.length > 0 && evalRecords[0].containsProperty(field)) {
                fields.add(field);
            }
        }
        // The setter's columns are declared in the same order as fields, so each row array lines
        // up with them by index.
        TableValueSetter setter = new TableValueSetter(new String[0]);
        fields.forEach(field -> setter.addField(field, new Object[0]));
        for (DynamicObject record : evalRecords) {
            // Example: with fields handler, flowrunode, flowrurole, soe, eval and weight, a row
            // holds the three task ids followed by the record's soe, eval and weight values.
            Object[] row = new Object[fields.size()];
            row[0] = record.get("indflowrutask.handler.id");
            row[1] = record.get("indflowrutask.flowrunode.id");
            row[2] = record.get("indflowrutask.flowrurole.id");
            for (int i = 3; i < fields.size(); i++) {
                row[i] = record.get(fields.get(i));
            }
            setter.addRow(row);
        }
        // Old rows are deleted and the new ones created in one batch between beginInit and
        // endInit. setDataChanged(false) afterwards keeps this load from marking the form as
        // edited.
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.beginInit();
        model.deleteEntryData(RECORD_ENTRY);
        model.batchCreateNewEntryRow(RECORD_ENTRY, setter);
        model.endInit();
        this.getView().updateView(RECORD_ENTRY);
        this.getModel().setDataChanged(false);

        // The set comes from setHiddenColFieldSet, which subclasses may enlarge; each field in it
        // is hidden as a whole column on every card.
        Set<String> hiddenCols = this.setHiddenColFieldSet();
        if (!hiddenCols.isEmpty()) {
            this.getView().setVisible(Boolean.FALSE, hiddenCols.toArray(new String[0]));
        }
        CardEntry recordCard = this.getControl(RECORD_ENTRY);
        // The three checks are read once before the loop, because isAnonymous can run two service
        // queries and calling it per card would repeat them.
        boolean oseShowResult = this.isOseapShowResult();
        boolean evalShowLast = this.isEvalapShowLast();
        boolean anonymous = this.isAnonymous();
        long currentUserId = UserServiceHelper.getCurrentUserId();
        // Card index i matches record index i because rows were created in the same order as
        // evalRecords.
        for (int i = 0; i < evalRecords.length; i++) {
            if (oseShowResult) {
                recordCard.setChildVisible(false, i, "soe");
            }
            // Only the last card keeps its comment: with three records, cards 0 and 1 hide eval
            // and card 2 shows it.
            if (evalShowLast && i < evalRecords.length - 1) {
                recordCard.setChildVisible(false, i, "eval");
            }
            // Cards for the current user's own evaluations keep the handler visible even when
            // anonymity applies.
            if (anonymous && evalRecords[i].getLong("indflowrutask.handler.id") != currentUserId) {
                recordCard.setChildVisible(false, i, "handler");
            }
        }
    }

    /**
     * 指标信息：区域配置的各字段在标签“字段lab”显示名称（自定义名称优先）、“字段val”显示值，无权查看的隐藏其面板“字段ap”
     */
    protected void initIndicatorInfo(DynamicObject indicatorDy, DynamicObject conf) {
        // Fields the viewer may not see are skipped before any label is filled, so their values
        // are never written to the page.
        Set<String> notShowFieldSet = this.getNotShowFieldSet();
        for (DynamicObject fieldInfo : conf.getDynamicObjectCollection("entryentity")) {
            String fieldKey = fieldInfo.getString("areafield.number");
            // Rows without a field number are skipped, since no control keys can be built from
            // them.
            if (HRStringUtils.isEmpty(fieldKey)) {
                continue;
            }
            if (notShowFieldSet.contains(fieldKey)) {
                this.getView().setVisible(Boolean.FALSE, fieldKey + "ap");
                continue;
            }
            String custName = fieldInfo.getString("fieldcustname");
            // Controls are found by the field number plus a suffix; for example, field weight uses
            // weightlab, weightval and weightap. setLabelText ignores a key that has no label
            // control.
            this.setLabelText(fieldKey + "lab", HRStringUtils.isEmpty(custName) ? fieldInfo.getString("areafield.name") : custName);
            // A field the indicator does not have is passed as null and shows as "-".
            this.setLabelText(fieldKey + "val", this.formatValue(indicatorDy.containsProperty(fieldKey) ? indicatorDy.get(fieldKey) : null));
        }
    }

    /**
     * 值的显示：数字按精度参数修约，日期为年-月-日，引用为名称，空为“-”
     */
    private String formatValue(Object value) {
        // With no numaccuracy parameter, a number loses its trailing zeros, so 85.50 shows as
        // 85.5. Otherwise it is set to numaccuracy decimal places using the rounding mode that
        // ScalaTypeEnum gives for scaletype.
        if (value instanceof BigDecimal) {
            FormShowParameter parameter = this.getView().getFormShowParameter();
            String numAccuracy = (String) parameter.getCustomParam("numaccuracy");
            String scaleType = (String) parameter.getCustomParam("scaletype");
            return HRStringUtils.isEmpty(numAccuracy) ? ((BigDecimal) value).stripTrailingZeros().toPlainString()
                    : ((BigDecimal) value).setScale(Integer.parseInt(numAccuracy), ScalaTypeEnum.get(scaleType).getType()).toPlainString();
        }
        // Dates drop the time part.
        if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd").format((Date) value);
        }
        // Referenced objects show their name property.
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getString("name");
        }
        // Anything else shows its text, and null or empty text shows as "-".
        String text = value == null ? null : String.valueOf(value);
        return HRStringUtils.isEmpty(text) ? "-" : text;
    }

    private void setLabelText(String key, String text) {
        Label label = this.getControl(key);
        if (label != null) {
            label.setText(text);
        }
    }

    /**
     * Returns the numbers of the configured fields in entry order, which may include null or empty
     * numbers. A null conf gives an empty list, so initEvalRecordInfo then adds no extra columns.
     */
    private List<String> getConfigFields(DynamicObject conf) {
        List<String> fields = new ArrayList<>(10);
        if (conf != null) {
            conf.getDynamicObjectCollection("entryentity").forEach(fieldInfo -> fields.add(fieldInfo.getString("areafield.number")));
        }
        return fields;
    }

    /**
     * 评估记录中整列隐藏的字段（可变集合，子类可再加）：默认为无权查看的字段
     */
    protected Set<String> setHiddenColFieldSet() {
        // getNotShowFieldSet returns a fresh copy, so a subclass can add to this set without
        // changing what other callers get.
        return this.getNotShowFieldSet();
    }

    /**
     * 样式调整：隐藏无权查看的字段
     */
    protected void customStyle() {
        // This hides controls keyed directly by the field numbers, whereas initIndicatorInfo hides
        // the panels with the ap suffix.
        Set<String> notShowFieldSet = this.getNotShowFieldSet();
        if (!notShowFieldSet.isEmpty()) {
            this.getView().setVisible(Boolean.FALSE, notShowFieldSet.toArray(new String[0]));
        }
    }

    /**
     * 无权查看的字段（可变的副本）；权重设置为不显示时含权重
     */
    protected Set<String> getNotShowFieldSet() {
        // The result is copied into a new set, so adding weight never changes the set ListUtils
        // returned, and a null result becomes an empty set.
        Set<String> notShowSet = this.permissionNotShowSet();
        Set<String> result = notShowSet == null ? new HashSet<>(16) : new HashSet<>(notShowSet);
        // Weight is decided by the score show scopes, apart from field permissions: a weight value
        // of not_display adds it even when permissions would show it.
        if ("not_display".equals(ListUtils.getScoreShowMap(this.getView()).get("weight"))) {
            result.add("weight");
        }
        return result;
    }

    /**
     * 无权查看的字段：本区域（参数 confid）的
     */
    protected Set<String> permissionNotShowSet() {
        // confid is cast to Long, so the caller must pass it as a Long; any other type throws
        // ClassCastException.
        return ListUtils.getShowAreaNotShowFieldSet(this.getView(),
                (Long) this.getView().getFormShowParameter().getCustomParam("confid"));
    }

    /**
     * 评语为“打分完仅对最后一个人显示”
     */
    protected boolean isEvalapShowLast() {
        // Reads the comment entry of the score show map; any other value, or no entry, leaves
        // every comment visible.
        return "show_last".equals(ListUtils.getScoreShowMap(this.getView()).get("comment"));
    }

    /**
     * 得分为“校准后显示最终得分”
     */
    protected boolean isOseapShowResult() {
        // Only a sum entry of show_result hides the score on every card; any other value leaves
        // scores visible.
        return "show_result".equals(ListUtils.getScoreShowMap(this.getView()).get("sum"));
    }

    /**
     * 确认人查看自己的结果（有确认权限设置）且评估流程有匿名节点时匿名显示评估人；
     * 评估对象取参数 actevalobj 或 actevalobjId
     */
    protected boolean isAnonymous() {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Object permMap = parameter.getCustomParam("permMap");
        // actevalobj wins when both parameters are given. Either one is parsed from its text form,
        // so both a Long and a numeric String work.
        Object evalObjId = parameter.getCustomParam("actevalobj") != null ? parameter.getCustomParam("actevalobj")
                : parameter.getCustomParam("actevalobjId");
        // Without a non-empty permMap map or an object id, evaluators are never hidden.
        if (!(permMap instanceof Map) || ((Map<?, ?>) permMap).isEmpty() || evalObjId == null) {
            return false;
        }
        DynamicObject[] evalObjs = new ActivityEvaluationObjectDomainService()
                .queryEvaluationObjectById(Collections.singletonList(Long.valueOf(String.valueOf(evalObjId))));
        // An unknown object, or one whose evaluation flow instance id is 0, is never anonymous.
        if (evalObjs.length == 0 || evalObjs[0].getLong("evalflowins.id") == 0L) {
            return false;
        }
        // Anonymity is looked up for the activity's dynamic permission and the flow instance. One
        // node marked anonymous is enough to hide the other evaluators on every card.
        return new ActEvalObjDetailApplicationService().queryAnonymous(evalObjs[0].getLong("activity.dynamicpermission.id"),
                evalObjs[0].getLong("evalflowins.id")).containsValue(ProcPermAnonymityEnum.ANONYMOUS.getCode());
    }
}
