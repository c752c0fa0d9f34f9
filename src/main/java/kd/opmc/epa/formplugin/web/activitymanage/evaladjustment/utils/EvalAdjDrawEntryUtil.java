/*
 * Builds the column metadata of the "entryentity" grid at runtime from lists of field descriptor
 * maps and hands it to the form through LoadCustomControlMetasArgs. drawDynamicEntry clears the
 * stored grid configuration, concatenates the column descriptors and calls createEntryAp. That
 * calls createEntryFieldAp for each column, and every ordinary field goes through createField and
 * then createFieldByPropType. Descriptors share the keys id, key, name, proptype, mustinput,
 * visible and lock, and some types also read scale, datascope or comboitem. The static descriptor
 * maps are read-only and shared by every call.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaladjustment.utils;

import java.util.ArrayList;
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
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.commonfield.AttachmentField;
import kd.bos.metadata.entity.commonfield.BigIntField;
import kd.bos.metadata.entity.commonfield.CheckBoxField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.ComboItem;
import kd.bos.metadata.entity.commonfield.DateField;
import kd.bos.metadata.entity.commonfield.DateTimeField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.IntegerField;
import kd.bos.metadata.entity.commonfield.MulComboField;
import kd.bos.metadata.entity.commonfield.MuliLangTextField;
import kd.bos.metadata.entity.commonfield.TextAreaField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.OperationColumnAp;
import kd.bos.userconfig.GridConfigDAO;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.common.enums.FieldTypeEnum;

public class EvalAdjDrawEntryUtil {
    /** 操作列 **/
    private static final Map<String, Object> OPERATE_FIELD = Collections.unmodifiableMap(new HashMap<String, Object>(16) {
        {
            put("id", "operationcolumnap");
            put("name", ResManager.loadKDString("详情模式", "EvalAdjDrawEntryUtil_0", "opmc-epa-formplugin"));
            put("key", "operationcolumnap");
            put("operation", "operationcolumnap");
        }
    });
    /** 评估状态 **/
    private static final Map<String, Object> TASKSTATUS_FIELD = Collections.unmodifiableMap(new HashMap<String, Object>(16) {
        {
            put("id", "taskstatus");
            put("name", ResManager.loadKDString("状态", "EvalAdjDrawEntryUtil_1", "opmc-epa-formplugin"));
            put("key", "taskstatus");
            put("proptype", FieldTypeEnum.Combo);
            put("mustinput", Boolean.FALSE);
            put("visible", Boolean.TRUE);
            put("lock", Boolean.TRUE);
        }
    });
    /** 分录后固定字段列表 **/
    private static final List<Map<String, Object>> ENTRY_FIXED_SUFFIX_FIELDS_LIST = new ArrayList<>(10);
    /**
     * 多语言限制最高长度
     */
    private static final int MAX_MULTI_LAN_TEXT_LENGTH = 1000;
    static {
        ENTRY_FIXED_SUFFIX_FIELDS_LIST.add(TASKSTATUS_FIELD);
    }

    /**
     * Appends one map, with id "entryentity" plus the built columns and the selection-checkbox
     * setting, to args.getItems(). Every descriptor except the operation column must carry
     * non-null Boolean visible and lock values and a proptype, or building fails.
     */
    public static void drawDynamicEntry(LoadCustomControlMetasArgs args, List<Map<String, Object>> empPersonInfoFields,
                                        List<Map<String, Object>> adjFields){
        GridConfigDAO gridConfigDAO = new GridConfigDAO();
        // Removes the saved grid configuration of entryentity on epa_evaladjustment before the
        // columns are rebuilt.
        gridConfigDAO.deleteGridConfig("epa_evaladjustment","entryentity");
        // 构建分录字段列表
        // 【员工信息字段列表 + 操作列 + 调整信息单字段列表】
        // 【分录后固定字段列表】
        List<Map<String, Object>> mergedEntryFields = Stream.of(empPersonInfoFields,
                                                                Collections.singletonList(OPERATE_FIELD),
                                                                adjFields,
                                                                ENTRY_FIXED_SUFFIX_FIELDS_LIST)
                                                            .flatMap(Collection::stream)
                                                            .collect(Collectors.toList());
        // 创建分录
        EntryAp entryAp = createEntryAp(args, mergedEntryFields);
        // 创建动态分录
        Map<String, Object> mapEntry = new HashMap<>(16);
        mapEntry.put("id","entryentity");
        // createControl is called once per copied property, and only "columns" and "selchexkbox"
        // are taken from the generated control map.
        mapEntry.put("columns",entryAp.createControl().get("columns"));
        mapEntry.put("selchexkbox",entryAp.createControl().get("selchexkbox"));
        args.getItems().add(mapEntry);
    }

    /**
     * 创建分录
     * @param args      自定义控件元数据
     * @param entryFields 字段列表
     * @return 分录
     */
    private static EntryAp createEntryAp(LoadCustomControlMetasArgs args, List<Map<String, Object>> entryFields) {
        // A paged, multi-row grid with a sequence column and selection checkboxes, showing 20 rows
        // per page. Its key must equal the "entryentity" id used in drawDynamicEntry.
        EntryAp entryAp = new EntryAp();
        entryAp.setKey("entryentity");
        entryAp.setShowSeq(true);
        entryAp.setShowSelChexkbox(true);
        entryAp.setOrderAndFilter(0);
        entryAp.setMulti(true);
        entryAp.setToolbarLocation("1");
        entryAp.setSplitPage(true);
        entryAp.setPageType("1");
        entryAp.setPageRow(20);
        createEntryFieldAp(args, entryAp, entryFields);
        return entryAp;
    }

    /**
     * 创建分录字段
     *
     * @param args 自定义控件元数据
     * @param entryAp 分录
     * @param entryFields 分录字段列表
     */
    private static void createEntryFieldAp(LoadCustomControlMetasArgs args, EntryAp entryAp,
                                           List<Map<String, Object>> entryFields) {
        // 遍历分录字段列表
        for (int i = 0; i < entryFields.size(); i++) {
            Map<String, Object> fieldInfo = entryFields.get(i);
            String id = (String) fieldInfo.get("id");
            String key = (String) fieldInfo.get("key");
            String name = (String) fieldInfo.get("name");
            String operation = (String) fieldInfo.get("operation");
            Boolean visible = (Boolean) fieldInfo.get("visible");
            // Only a descriptor whose operation equals "operationcolumnap" becomes an operation
            // column. A null, empty or other value makes an ordinary typed field.
            if (HRStringUtils.isEmpty(operation) || !operation.equals("operationcolumnap")) {
                EntryFieldAp entryFieldAp = new EntryFieldAp();
                // TRUE shows the column in all listed statuses and FALSE yields "", which hides
                // it. A null value fails on unboxing.
                entryFieldAp.setVisible(visible? "init,new,edit,view,submit,audit": "");
                Boolean editable = (Boolean) fieldInfo.get("lock");
                // TRUE locks the field in every listed status, including new and edit. FALSE locks
                // it only in view, submit and audit, so it stays editable while new or editing. A
                // null value fails on unboxing.
                if (editable) {
                    entryFieldAp.setLock("new,edit,view,submit,audit");
                } else {
                    entryFieldAp.setLock("view,submit,audit");
                }
                entryFieldAp.setId(id);
                entryFieldAp.setKey(key);
                entryFieldAp.setNoDisplayScaleZero(false);
                entryFieldAp.setName(new LocaleString(name));
                entryFieldAp.setField(createField(fieldInfo));
                entryFieldAp.setFireUpdEvt(true);
                entryAp.getItems().add(entryFieldAp);
            } else {
                // A 50px column with a single "detail" operation shown as an icon with an empty
                // caption; activating it raises the operation key "detail".
                OperationColumnAp operationColumnAp = new OperationColumnAp();
                operationColumnAp.setId(id);
                operationColumnAp.setKey(key);
                operationColumnAp.setName(new LocaleString(name));
                OperationColItem operationColItem = new OperationColItem();
                operationColItem.setId("detail");
                operationColItem.setOperationKey("detail");
                operationColItem.setOperationName(new LocaleString(""));
                operationColItem.setShowStyle(1);
                operationColItem.setIcon("kdfont kdfont-chakanxiangqing");
                operationColumnAp.setOperationColItems(Collections.singletonList(operationColItem));
                operationColumnAp.setWidth(new LocaleString("50px"));
                entryAp.getItems().add(operationColumnAp);
            }
        }
    }



    /**
     * 创建字段
     *
     * @param fieldInfo field与字段相关的变量
     * @return 具体类型字段
     */
    private static Field createField(Map<String, Object> fieldInfo) {
        // Wraps the typed field from createFieldByPropType with the descriptor's id, key, name and
        // mustinput, so every type gets the same identity settings.
        String id = (String) fieldInfo.get("id");
        String key = (String) fieldInfo.get("key");
        String name = (String) fieldInfo.get("name");
        Boolean mustInput = (Boolean) fieldInfo.get("mustinput");
        Field field = createFieldByPropType(fieldInfo);
        field.setId(id);
        field.setKey(key);
        field.setName(new LocaleString(name));
        field.setMustInput(mustInput);
        return field;
    }

    /**
     * 根据属性类型创建字段
     *
     * @param fieldInfo field与字段相关的变量
     * @return 具体类型字段
     */
    private static Field createFieldByPropType(Map<String, Object> fieldInfo) {
        // proptype chooses the field class. A type outside the cases below throws KDBizException,
        // and a null proptype fails at the switch.
        String id = (String) fieldInfo.get("id");
        String key = (String) fieldInfo.get("key");
        String name = (String) fieldInfo.get("name");
        FieldTypeEnum fieldTypeEnum = (FieldTypeEnum) fieldInfo.get("proptype");
        Boolean mustInput = (Boolean) fieldInfo.get("mustinput");
        int max = 0;
        int min = 0;
        switch (fieldTypeEnum) {
            case MuliLangText:
                MuliLangTextField muliLangTextField = new MuliLangTextField();
                // Whether the text is multi-line follows the descriptor's mustinput value; the
                // maximum length is capped at MAX_MULTI_LAN_TEXT_LENGTH.
                muliLangTextField.setMutiLine(mustInput);
                muliLangTextField.setMaxLength(MAX_MULTI_LAN_TEXT_LENGTH);
                muliLangTextField.setMinLength(min);
                muliLangTextField.setEditStyle(0);
                return muliLangTextField;
            case Text:
                TextField textField = new TextField();
                textField.setMaxLength(1000);
                textField.setMinLength(min);
                textField.setEditStyle(0);
                return textField;
            case TextAreaProp:
            case LargeTextProp :
                TextAreaField textAreaField = new TextAreaField();
                textAreaField.setMaxLength(1000);
                textAreaField.setMinLength(min);
                return textAreaField;
            case MuliLangGlTextProp:
                MuliLangTextField mumuliLangTextField = new MuliLangTextField();
                mumuliLangTextField.setMutiLine(true);
                mumuliLangTextField.setMaxLength(1000);
                mumuliLangTextField.setMinLength(min);
                mumuliLangTextField.setEditStyle(0);
                return mumuliLangTextField;
            case Boolean:
                return new CheckBoxField();
            case Decimal:
                // scale is required for decimals and sets the total precision to scale plus 13.
                // For example, scale 2 gives precision 15 with 2 decimal places. datascope is
                // applied only when non-empty.
                int numAccuracy = (int) fieldInfo.get("scale");
                String dataScope = (String) fieldInfo.get("datascope");
                DecimalField decimalField = new DecimalField();
                decimalField.setPrecision(numAccuracy + 13);
                decimalField.setScale(numAccuracy);
                decimalField.setZeroShow(true);
                if (HRStringUtils.isNotEmpty(dataScope)) {
                    decimalField.setDataScope(dataScope);
                }
                return decimalField;
            case Integer:
                IntegerField integerField = new IntegerField();
                return integerField;
            case Date:
                return new DateField();
            case DateTimeProp:
                return new DateTimeField();
            case Basedata:
                BasedataField basedataField = new BasedataField();
                // Every base data column points at pbs_indicatortype, whatever the descriptor
                // says.
                basedataField.setBaseEntityNumber("pbs_indicatortype");
                basedataField.setBaseEntityId("pbs_indicatortype");
                basedataField.setViewDetail(false);
                return basedataField;
            case Combo:
                ComboField comboField = new ComboField();
                // Only the keys "batcl" and "atcl" take options from the descriptor's "comboitem"
                // list, and "taskstatus" gets the fixed status list. Any other combo key gets no
                // options.
                if (HRStringUtils.equals(key, "batcl") || HRStringUtils.equals(key, "atcl")) {
                    List<ComboItem> comboItems = (List<ComboItem>) fieldInfo.get("comboitem");
                    comboField.getItems().addAll(comboItems);
                }
                if (HRStringUtils.equals(key, "taskstatus")) {
                    List<ComboItem> comboItems = getTaskStatusComboList();
                    comboField.getItems().addAll(comboItems);
                }
                return comboField;
            case MulComboProp:
                return new MulComboField();
            case Attachment:
                AttachmentField attachmentField = new AttachmentField();
                // Each attachment cell accepts at most 20 files.
                attachmentField.setMaxAtmCount(20);
                return attachmentField;
            case Long:
                return new BigIntField();
            default:
                throw new KDBizException(ResManager.loadKDString("出现未知的字段类型，请联系管理员。", "EvalAdjDrawEntryUtil_2", "opmc-epa-formplugin"));
        }
    }

    /**
     * 评估状态组合列表
     * @return 评估状态下拉项
     */
    private static List<ComboItem> getTaskStatusComboList() {
        // Four options in the order waiting, processing, processed and returned. Each value is the
        // FlowRuTaskStatusEnum code and each caption is a localized string.
        List<ComboItem> comboItems = new ArrayList<>(10);
        ComboItem comboItem0 = new ComboItem();
        comboItem0.setCaption(new LocaleString(ResManager.loadKDString("待评估", "EvalAdjDrawEntryUtil_3", "opmc-epa-formplugin")));
        comboItem0.setValue(FlowRuTaskStatusEnum.WAITING.getCode());
        comboItems.add(comboItem0);
        ComboItem comboItem1 = new ComboItem();
        comboItem1.setCaption(new LocaleString(ResManager.loadKDString("评估中", "EvalAdjDrawEntryUtil_4", "opmc-epa-formplugin")));
        comboItem1.setValue(FlowRuTaskStatusEnum.PROCESSING.getCode());
        comboItems.add(comboItem1);
        ComboItem comboItem2 = new ComboItem();
        comboItem2.setCaption(new LocaleString(ResManager.loadKDString("已评估", "EvalAdjDrawEntryUtil_5", "opmc-epa-formplugin")));
        comboItem2.setValue(FlowRuTaskStatusEnum.PROCESSED.getCode());
        comboItems.add(comboItem2);
        ComboItem comboItem3 = new ComboItem();
        comboItem3.setCaption(new LocaleString(ResManager.loadKDString("已退回", "EvalAdjDrawEntryUtil_6", "opmc-epa-formplugin")));
        comboItem3.setValue(FlowRuTaskStatusEnum.RETURNED.getCode());
        comboItems.add(comboItem3);
        return comboItems;
    }


}
