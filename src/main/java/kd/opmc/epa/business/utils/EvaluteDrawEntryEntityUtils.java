/*
 * Builds custom control metadata for evaluation pages from an area configuration whose entryentity
 * rows give each field's number, custom caption, order, show flag and required flag.
 * customDrawArea reads the configuration and field permissions from page parameters and emits the
 * column list of a table control. drawCustomField emits one show-or-hide item for each configured
 * field of a custom area. Both methods use getShownFields, which keeps shown rows that have a
 * field number and orders them by seq, and getCaption, which prefers the custom name. createField
 * maps a row's property type to a field metadata object with the same key, caption and required
 * flag.
 */
package kd.opmc.epa.business.utils;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.metadata.entity.commonfield.AttachmentField;
import kd.bos.metadata.entity.commonfield.CheckBoxField;
import kd.bos.metadata.entity.commonfield.DateField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.IntegerField;
import kd.bos.metadata.entity.commonfield.TextAreaField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.domain.evaluating.entity.ContentAreaEntryEvaDto;
import kd.opmc.epa.business.domain.evaluating.entity.ContentFieldEntryEvaDto;
import kd.opmc.pbs.common.enums.FieldTypeEnum;

/**
 * 按区域配置（entryentity[areafield、fieldcustname、seq、showarea、ismustinput]）绘制评估页面的字段
 */
public final class EvaluteDrawEntryEntityUtils {

    /**
     * Visibility string that covers every form status; each drawn column and each shown custom
     * field gets it.
     */
    private static final String ALL_STATUS = "init,new,edit,view,submit,audit";

    /**
     * Lock string listing every status except init, so a locked column is not locked in the init
     * status.
     */
    private static final String LOCK_STATUS = "new,edit,view,submit,audit";

    private EvaluteDrawEntryEntityUtils() {
    }

    /**
     * 评估区域的指标表格（entryentity）：区域配置中显示的、不在 ignoreFields 中、且有显示权限（页面参数 permcontent）
     * 的字段按顺序成列，没有修改权限的列锁定；区域配置取页面参数 conf
     */
    public static void customDrawArea(LoadCustomControlMetasArgs args, String[] ignoreFields) {
        FormShowParameter showParameter = (FormShowParameter) args.getSource();
        String confStr = showParameter.getCustomParam("conf");
        // An empty conf parameter, or one that deserializes to null, ends the method before any
        // item is added.
        DynamicObject conf = HRStringUtils.isEmpty(confStr) ? null : (DynamicObject) SerializationUtils.deSerializeFromBase64(confStr);
        if (conf == null) {
            return;
        }
        String permStr = showParameter.getCustomParam("permcontent");
        ContentAreaEntryEvaDto perm = HRStringUtils.isEmpty(permStr) ? null : JSON.parseObject(permStr, ContentAreaEntryEvaDto.class);
        // Permissions are keyed by area field id, and when two entries share an id the later one
        // wins. Without a permcontent parameter the map is empty, so every field counts as
        // displayable and editable.
        Map<Long, ContentFieldEntryEvaDto> fieldPerms = perm == null ? new HashMap<>(0) : perm.getContentfieldentry()
                .stream().collect(Collectors.toMap(ContentFieldEntryEvaDto::getAreaFieldId, dto -> dto, (a, b) -> b));
        String numAccuracy = showParameter.getCustomParam("numaccuracy");
        List<String> ignores = Arrays.asList(ignoreFields);
        EntryAp entryAp = new EntryAp();
        entryAp.setKey("entryentity");
        // Columns are added in the seq order of the shown rows. A field is skipped if it is in
        // ignoreFields or its permission sets display to false; a null display flag still shows
        // it, because only Boolean.FALSE is tested.
        for (DynamicObject confField : getShownFields(conf)) {
            String number = confField.getString("areafield.number");
            ContentFieldEntryEvaDto fieldPerm = fieldPerms.get(confField.getLong("areafield.id"));
            if (ignores.contains(number) || fieldPerm != null && Boolean.FALSE.equals(fieldPerm.getFieldDisplayItem())) {
                continue;
            }
            EntryFieldAp fieldAp = new EntryFieldAp();
            fieldAp.setId(number);
            fieldAp.setKey(number);
            fieldAp.setName(new LocaleString(getCaption(confField)));
            fieldAp.setVisible(ALL_STATUS);
            // Only an explicit false modify flag locks the column; a missing permission or a null
            // flag leaves it editable.
            if (fieldPerm != null && Boolean.FALSE.equals(fieldPerm.getFieldModifyItem())) {
                fieldAp.setLock(LOCK_STATUS);
            }
            // The numaccuracy parameter becomes the decimal scale and defaults to 2 when absent; a
            // non-numeric value makes parseInt throw.
            fieldAp.setField(createField(confField, HRStringUtils.isEmpty(numAccuracy) ? 2 : Integer.parseInt(numAccuracy)));
            entryAp.getItems().add(fieldAp);
        }
        Map<String, Object> entryItem = new HashMap<>(4);
        entryItem.put("id", "entryentity");
        // Only the columns entry of the generated control map is passed on, as a single item with
        // the id entryentity.
        entryItem.put("columns", entryAp.createControl().get("columns"));
        args.getItems().add(entryItem);
    }

    /**
     * 自定义区域的字段：配置中显示的字段显示为配置的名称并按配置必录，其余字段隐藏
     */
    public static void drawCustomField(LoadCustomControlMetasArgs args, DynamicObject conf) {
        if (conf == null) {
            return;
        }
        List<DynamicObject> shownFields = getShownFields(conf);
        // Every configuration row is walked, not only the shown ones. A hidden row gets an empty
        // visibility string and is never required, even if its row sets ismustinput.
        for (DynamicObject confField : conf.getDynamicObjectCollection("entryentity")) {
            // getShownFields returns row objects taken from this same collection, so contains
            // finds exactly the shown rows.
            boolean shown = shownFields.contains(confField);
            Map<String, Object> item = new HashMap<>(8);
            item.put("id", confField.getString("areafield.number"));
            item.put("name", new LocaleString(getCaption(confField)));
            item.put("visible", shown ? ALL_STATUS : "");
            item.put("mustinput", shown && confField.getBoolean("ismustinput"));
            args.getItems().add(item);
        }
    }

    /**
     * A row counts as shown when showarea is "1" and its referenced field has a number. Rows are
     * sorted ascending by seq, so seq values 3, 1, 2 come out as 1, 2, 3; rows with equal seq keep
     * their collection order, because sorting an ordered stream is stable.
     */
    private static List<DynamicObject> getShownFields(DynamicObject conf) {
        return conf.getDynamicObjectCollection("entryentity").stream()
                .filter(field -> "1".equals(field.getString("showarea")) && HRStringUtils.isNotEmpty(field.getString("areafield.number")))
                .sorted(Comparator.comparingInt(field -> field.getInt("seq"))).collect(Collectors.toList());
    }

    /**
     * Uses the custom name from fieldcustname when it is not empty, otherwise the area field's own
     * name.
     */
    private static String getCaption(DynamicObject confField) {
        String caption = confField.getString("fieldcustname");
        return HRStringUtils.isEmpty(caption) ? confField.getString("areafield.name") : caption;
    }

    private static Field createField(DynamicObject confField, int numAccuracy) {
        // Types with no branch below, including unknown ones, fall through to a plain text field.
        FieldTypeEnum type = FieldTypeEnum.getFieldPropEnum(confField.getString("areafield.proptype"));
        Field field;
        if (type == FieldTypeEnum.Decimal) {
            DecimalField decimalField = new DecimalField();
            // Allows 13 digits before the decimal point, so numAccuracy 2 gives precision 15 and
            // scale 2.
            decimalField.setPrecision(numAccuracy + 13);
            decimalField.setScale(numAccuracy);
            field = decimalField;
        } else if (type == FieldTypeEnum.Integer) {
            field = new IntegerField();
        } else if (type == FieldTypeEnum.Date || type == FieldTypeEnum.DateTimeProp) {
            field = new DateField();
        } else if (type == FieldTypeEnum.Boolean) {
            field = new CheckBoxField();
        } else if (type == FieldTypeEnum.Attachment) {
            field = new AttachmentField();
        } else if (type == FieldTypeEnum.LargeTextProp || type == FieldTypeEnum.TextAreaProp) {
            field = new TextAreaField();
        } else {
            field = new TextField();
        }
        String number = confField.getString("areafield.number");
        field.setId(number);
        field.setKey(number);
        field.setName(new LocaleString(getCaption(confField)));
        // The field's required flag comes straight from the row; drawCustomField also checks
        // whether the row is shown before requiring it.
        field.setMustInput(confField.getBoolean("ismustinput"));
        return field;
    }
}
