/*
 * Builds the columns of the "entryentity" grid on the epa_evaloverall form at run time from lists
 * of field descriptor maps (keys such as id, key, name, proptype, mustinput, visible, lock,
 * operation, scale, comboitem). assembleToListFields puts descriptors in column order, and
 * drawDynamicEntry turns a combined list into grid metadata. That metadata is built through
 * createEntryAp, createEntryFieldAp, createField and createFieldByPropType, and the resulting
 * columns are added to the load arguments. The batch's tasks are read from the "batchTaskId"
 * custom parameter and limited to four workflow statuses, and the same four statuses become the
 * options of the status column.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaloverall.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.commonfield.CheckBoxField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.ComboItem;
import kd.bos.metadata.entity.commonfield.DateField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.IntegerField;
import kd.bos.metadata.entity.commonfield.MuliLangTextField;
import kd.bos.metadata.entity.commonfield.TextAreaField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.OperationColumnAp;
import kd.bos.orm.query.QFilter;
import kd.bos.userconfig.GridConfigDAO;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuSecondDomainService;
import kd.opmc.pbs.common.enums.FieldTypeEnum;

public class EvaluteOverallDrawEntryUtil {

    /**
     * 操作列
     */
    private static final Map<String, Object> OPERATE_FIELD = Collections.unmodifiableMap(new HashMap<String, Object>(16) {
        {
            // This descriptor has no visible, lock or proptype entries; createEntryFieldAp never
            // reads them for it, because its operation value sends it to the operation-column
            // branch.
            put("id", "operationcolumnap");
            put("name", ResManager.loadKDString("详情模式", "EvaluteOverallDrawEntryUtil_0", "opmc-epa-formplugin"));
            put("key", "operationcolumnap");
            put("operation", "operationcolumnap");
        }
    });
    /**
     * Filled once in the static block with the status descriptor; assembleToListFields appends it
     * after all other fields, so status is always the last column.
     */
    private static final List<Map<String, Object>> ENTRY_FIXED_SUFFIX_FIELDS_LIST = new ArrayList<>(10);

    /**
     * 状态
     */
    private static final Map<String, Object> TASKSTATUS_FIELD = Collections.unmodifiableMap(new HashMap<String, Object>(16) {
        {
            // Because proptype is Combo and key is "taskstatus", createFieldByPropType fills this
            // column's options from getTaskStatusComboList; lock TRUE maps to ALL_LOCK_STR, so the
            // column cannot be edited in any listed state.
            put("id", "taskstatus");
            put("name", ResManager.loadKDString("状态", "EvaluteOverallDrawEntryUtil_1", "opmc-epa-formplugin"));
            put("key", "taskstatus");
            put("proptype", FieldTypeEnum.Combo);
            put("mustinput", Boolean.FALSE);
            put("visible", Boolean.TRUE);
            put("lock", Boolean.TRUE);
        }
    });

    private static final String NAME = "name";
    private static final String NUMBER = "number";
    private static final String OPERATION = "operationcolumnap";
    private static final String NODE = "node";

    // 动态录入固有属性
    private static final String ALL_LOCK_STR = "new,edit,view,submit,audit";
    private static final String NORMAL_LOCK_STR = "view,submit,audit";
    private static final String VISIBLE_TRUE_STR = "init,new,edit,view,submit,audit";
    /**
     * Fields whose visible flag is FALSE get this empty state list, so they are shown in no state.
     */
    private static final String VISIBLE_FALSE_STR = "";

    /**
     * 文本最大长度
     */
    private static final int MAX_MULTI_LAN_TEXT_LENGTH = 2000;

    static {
        ENTRY_FIXED_SUFFIX_FIELDS_LIST.add(TASKSTATUS_FIELD);
    }

    /**
     * 绘制动态录入界面
     *
     * @param args 加载动态元素参数
     *
     * @param empPersonInfoFields 员工信息字段
     *
     * @param entryFields 动态录入字段信息
     */
    public static void drawDynamicEntry(LoadCustomControlMetasArgs args, List<Map<String, Object>> empPersonInfoFields,
                                        List<Map<String, Object>> entryFields) {
        // The load event's source must be a FormShowParameter, or this cast throws
        // ClassCastException.
        FormShowParameter formShowParameter = (FormShowParameter)args.getSource();
        List<Map<String, Object>> taskList = getTaskList(formShowParameter);

        // 根据formID删除对应套的界面方案
        GridConfigDAO gridConfigDAO = new GridConfigDAO();
        // Removes the stored grid configuration for this form and entry before the columns are
        // rebuilt, so earlier saved column settings are dropped.
        gridConfigDAO.deleteGridConfig("epa_evaloverall", "entryentity");

        // Employee information fields come first, followed by the entry fields in their given
        // order; this order is the left-to-right column order.
        List<Map<String, Object>> mergedEntryFields = Stream
                .of(empPersonInfoFields, entryFields)
                .flatMap(Collection::stream).collect(Collectors.toList());

        EntryAp entryAp = createEntryAp(args, mergedEntryFields);
        Map<String, Object> mapEntry = new HashMap<>(16);
        mapEntry.put("id", "entryentity");
        // createControl is called once per key read; only "columns" and "selchexkbox" are copied
        // into the item that replaces the "entryentity" control.
        mapEntry.put("columns", entryAp.createControl().get("columns"));
        mapEntry.put("selchexkbox", entryAp.createControl().get("selchexkbox"));

        args.getItems().add(mapEntry);
    }

    /**
     * 创建EntryAp对象
     *
     * @param args 加载控制件数据包
     *
     * @param entryFields 动态录入字段信息
     */
    private static EntryAp createEntryAp(LoadCustomControlMetasArgs args,
                                         List<Map<String, Object>> entryFields) {
        EntryAp entryAp = new EntryAp();
        entryAp.setKey("entryentity");
        entryAp.setShowSeq(true);
        entryAp.setShowSelChexkbox(true);
        entryAp.setMulti(true);
        // The entry is multi-select with a sequence column and checkboxes, and it pages at 20 rows
        // per page.
        entryAp.setToolbarLocation("1");

        entryAp.setSplitPage(true);
        entryAp.setPageType("1");
        entryAp.setPageRow(20);

        createEntryFieldAp(args, entryAp, entryFields);

        return entryAp;
    }

    /**
     * 创建动态录入EntryFieldAp对象
     *
     * @param args 加载控制件数据包
     *
     * @param entryAp EntryAp对象
     *
     * @param entryFields 动态录入字段信息
     */
    private static void createEntryFieldAp(LoadCustomControlMetasArgs args, EntryAp entryAp,
                                           List<Map<String, Object>> entryFields) {
        for (int i = 0; i < entryFields.size(); ++i) {
            Map<String, Object> fieldInfo = entryFields.get(i);
            String id = (String)fieldInfo.get("id");
            String key = (String)fieldInfo.get("key");
            String name = (String)fieldInfo.get("name");
            String operation = (String)fieldInfo.get("operation");
            Boolean visible = (Boolean)fieldInfo.get("visible");

            // Only a descriptor whose operation equals "operationcolumnap" becomes an operation
            // column with a single "detail" icon button; every other descriptor becomes a data
            // field.
            if (!HRStringUtils.isEmpty(operation) && operation.equals(OPERATION)) {
                OperationColumnAp operationColumnAp = new OperationColumnAp();
                operationColumnAp.setId(id);
                operationColumnAp.setKey(key);
                operationColumnAp.setName(new LocaleString(name));
                OperationColItem operationColItem = new OperationColItem();
                operationColItem.setId("detail");
                operationColItem.setOperationKey("detail");
                // 操作名称（tips名称）
                operationColItem.setOperationName(new LocaleString(""));
                operationColItem.setShowStyle(1);
                operationColItem.setIcon("kdfont kdfont-chakanxiangqing");
                operationColumnAp.setOperationColItems(Collections.singletonList(operationColItem));
                entryAp.getItems().add(operationColumnAp);
            } else {
                EntryFieldAp entryFieldAp = new EntryFieldAp();
                // visible and lock are unboxed, so every data-field descriptor must carry non-null
                // Boolean values for both, or a NullPointerException follows.
                entryFieldAp.setVisible(visible ? VISIBLE_TRUE_STR : VISIBLE_FALSE_STR);
                Boolean isLocked = (Boolean)fieldInfo.get("lock");
                // TRUE means locked in every state (ALL_LOCK_STR).
                if (isLocked) {
                    entryFieldAp.setLock(ALL_LOCK_STR);
                } else {
                    entryFieldAp.setLock(NORMAL_LOCK_STR);
                }
                entryFieldAp.setId(id);
                entryFieldAp.setKey(key);
                entryFieldAp.setNoDisplayScaleZero(false);
                entryFieldAp.setName(new LocaleString(name));
                // createField builds the typed field from proptype, so the same descriptor settles
                // both the column's appearance and its data type.
                entryFieldAp.setField(createField(fieldInfo));
                entryFieldAp.setFireUpdEvt(true);
                entryAp.getItems().add(entryFieldAp);
            }
        }
    }

    private static List<Map<String, Object>> getTaskList(FormShowParameter parameter) {
        // Without a batchTaskId parameter the method returns an empty list.
        Object batchTaskIdObj = parameter.getCustomParam("batchTaskId");

        if (batchTaskIdObj != null) {
            // The parameter must be stored as a String of digits; any other object type throws
            // ClassCastException, and non-numeric text throws NumberFormatException.
            Long batchTaskId = Long.parseLong((String)batchTaskIdObj);
            // Only tasks in the WAITING, PROCESSING, PROCESSED or RETURNED states are returned,
            // the same four values offered by the status column's options.
            QFilter taskStatusFilter =
                    new QFilter("taskstatus", "in",
                            Arrays.asList(FlowRuTaskStatusEnum.WAITING.getCode(),
                                    FlowRuTaskStatusEnum.PROCESSING.getCode(), FlowRuTaskStatusEnum.PROCESSED.getCode(),
                                    FlowRuTaskStatusEnum.RETURNED.getCode()));
            FlowRuSecondDomainService FLOW_RU_SECOND_DOMAIN_SERVICE = new FlowRuSecondDomainService();
            return FLOW_RU_SECOND_DOMAIN_SERVICE.getBatchTaskDetails(batchTaskId, taskStatusFilter);
        }

        return new ArrayList<>(10);
    }

    /**
     * 创建动态录入字段
     *
     * @param fieldInfo 动态录入字段信息。包括字段标识、名称、类型、精度、是否必填、是否锁定等
     */
    private static Field createField(Map<String, Object> fieldInfo) {
        String id = (String)fieldInfo.get("id");
        String key = (String)fieldInfo.get("key");
        String name = (String)fieldInfo.get("name");
        Boolean mustInput = (Boolean)fieldInfo.get("mustinput");

        // The type-specific field is created first; the identity and must-input settings below are
        // then set on it whatever its subtype.
        Field field = createFieldByPropType(fieldInfo);

        field.setId(id);
        field.setKey(key);
        field.setName(new LocaleString(name));
        // mustinput is unboxed here, so a descriptor without a mustinput entry throws
        // NullPointerException.
        field.setMustInput(mustInput);

        return field;
    }

    /**
     * 根据属性类型创建字段对象
     *
     * @param fieldInfo 动态录入字段信息。包括字段标识、名称、类型、精度、是否必填、是否锁定等
     */
    private static Field createFieldByPropType(Map<String, Object> fieldInfo) {
        String key = (String)fieldInfo.get("key");
        FieldTypeEnum fieldTypeEnum = (FieldTypeEnum)fieldInfo.get("proptype");
        Boolean mustInput = (Boolean)fieldInfo.get("mustinput");
        int min = 0;
        // A missing proptype makes the switch throw NullPointerException; any type not listed
        // below ends in the default branch's KDBizException.
        switch (fieldTypeEnum) {
            case MuliLangText:
                MuliLangTextField muliLangTextField = new MuliLangTextField();
                // For this type, the multi-line setting follows the descriptor's mustinput flag;
                // both text types cap length at 2000 with a minimum of 0.
                muliLangTextField.setMutiLine(mustInput);
                muliLangTextField.setMaxLength(MAX_MULTI_LAN_TEXT_LENGTH);
                muliLangTextField.setMinLength(min);
                return muliLangTextField;
            case Integer:
                return new IntegerField();
            case Text:
                TextField textField = new TextField();
                textField.setMaxLength(MAX_MULTI_LAN_TEXT_LENGTH);
                textField.setMinLength(min);
                return textField;
            case Combo:
                ComboField comboField = new ComboField();
                // Only the combo fields keyed "ole" and "taskstatus" get options; "ole" takes its
                // ComboItem list from the descriptor's "comboitem" entry, and any other combo key
                // yields a combo with no options.
                if (HRStringUtils.equals(key, "ole")) {
                    List<ComboItem> comboItems = (List<ComboItem>)fieldInfo.get("comboitem");
                    comboField.getItems().addAll(comboItems);
                }
                if (HRStringUtils.equals(key, "taskstatus")) {
                    List<ComboItem> comboItems = getTaskStatusComboList();
                    comboField.getItems().addAll(comboItems);
                }
                return comboField;
            case Date:
                return new DateField();
            case Boolean:
                return new CheckBoxField();
            case Decimal:
                DecimalField decimalField = new DecimalField();
                // scale is required for decimals and unboxed; precision is scale plus 13, so a
                // scale of 2 gives precision 15 with 2 decimal places.
                int numAccuracy = (Integer)fieldInfo.get("scale");
                decimalField.setPrecision(numAccuracy + 13);
                decimalField.setScale(numAccuracy);
                // With zero display on, a zero value shows as a number instead of an empty cell.
                decimalField.setZeroShow(true);
                return decimalField;
            case MuliLangGlTextProp:
                MuliLangTextField mulLangGlTextField = new MuliLangTextField();
                mulLangGlTextField.setMutiLine(true);
                mulLangGlTextField.setMaxLength(MAX_MULTI_LAN_TEXT_LENGTH);
                mulLangGlTextField.setMinLength(min);
                return mulLangGlTextField;
            case LargeTextProp:
            case TextAreaProp:
                TextAreaField textAreaField = new TextAreaField();
                textAreaField.setMaxLength(MAX_MULTI_LAN_TEXT_LENGTH);
                textAreaField.setMinLength(min);
                return textAreaField;
            case Basedata:
                BasedataField basedataField = new BasedataField();
                // Every Basedata column points to the "pbs_indicatortype" base entity, whatever
                // the descriptor's key, and offers no detail view.
                basedataField.setBaseEntityNumber("pbs_indicatortype");
                basedataField.setBaseEntityId("pbs_indicatortype");
                basedataField.setViewDetail(false);
                return basedataField;
            default:
                // Raised when a descriptor's proptype has no case above, which stops the whole
                // grid from loading with a message asking the user to contact an administrator.
                throw new KDBizException(ResManager.loadKDString("存在加载失败的页面内容，请联系管理员。", "EvaluteOverallDrawEntryUtil_2", "opmc-epa-formplugin"));
        }
    }

    /**
     * 组装到列表字段
     *
     * @param evalObjNodeFieldsList 评估对象节点信息
     *
     * @param sumConfFieldsList 动态录入字段信息
     */
    public static List<Map<String, Object>> assembleToListFields(List<Map<String, Object>> evalObjNodeFieldsList,
                                                                 List<Map<String, Object>> sumConfFieldsList) {
        // Column order is fixed: evaluation object node fields, then the detail operation column,
        // then summary configuration fields, then the status column last.
        List<Map<String, Object>> fields = new ArrayList<>(10);
        fields.addAll(evalObjNodeFieldsList);
        fields.add(OPERATE_FIELD);
        fields.addAll(sumConfFieldsList);
        fields.addAll(ENTRY_FIXED_SUFFIX_FIELDS_LIST);

        return fields;
    }

    /**
     * 任务状态集合
     */
    private static List<ComboItem> getTaskStatusComboList() {
        // Caption and value pairs follow the workflow order waiting, processing, processed,
        // returned, and the values use the same status codes as getTaskList's filter.
        List<ComboItem> comboItems = new ArrayList<>(10);

        ComboItem comboItem0 = new ComboItem();
        comboItem0.setCaption(new LocaleString(ResManager.loadKDString("待评估", "EvaluteOverallDrawEntryUtil_3", "opmc-epa-formplugin")));
        comboItem0.setValue(FlowRuTaskStatusEnum.WAITING.getCode());
        comboItems.add(comboItem0);

        ComboItem comboItem1 = new ComboItem();
        comboItem1.setCaption(new LocaleString(ResManager.loadKDString("评估中", "EvaluteOverallDrawEntryUtil_4", "opmc-epa-formplugin")));
        comboItem1.setValue(FlowRuTaskStatusEnum.PROCESSING.getCode());
        comboItems.add(comboItem1);

        ComboItem comboItem2 = new ComboItem();
        comboItem2.setCaption(new LocaleString(ResManager.loadKDString("已评估", "EvaluteOverallDrawEntryUtil_5", "opmc-epa-formplugin")));
        comboItem2.setValue(FlowRuTaskStatusEnum.PROCESSED.getCode());
        comboItems.add(comboItem2);

        ComboItem comboItem3 = new ComboItem();
        comboItem3.setCaption(new LocaleString(ResManager.loadKDString("已退回", "EvaluteOverallDrawEntryUtil_6", "opmc-epa-formplugin")));
        comboItem3.setValue(FlowRuTaskStatusEnum.RETURNED.getCode());
        comboItems.add(comboItem3);

        return comboItems;
    }
}
