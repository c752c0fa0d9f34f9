/*
 * Shared helpers for forms where indicators are filled in. isFieldMustInputByPerm decides whether
 * a field must be filled. When no DTOs are given it uses a cached string. Otherwise it matches the
 * field number against the configuration's "entryentity" rows to find an area-field id, then reads
 * that id's must-input flag from the DTOs. initAreaFiledValue copies an indicator's values into
 * the form through the indicator library's field map for an area, then sets the evaluation-mode
 * default. Neither method keeps state.
 */
package kd.opmc.epa.formplugin.web.common;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.domain.activitymanage.enums.EvalModeEnum;
import kd.opmc.epa.business.domain.evaluating.entity.ContentFieldEntryEvaDto;
import kd.opmc.pbs.business.domain.indicatorlib.entityservice.IndicatorEntityService;
import kd.opmc.pbs.business.domain.indicatorlib.entityservice.IndicatorLibForMapEntityService;

/**
 * 指标填报业务共用类
 */
public class AreaIndicatorUtils {

    /**
     * An empty key gives false. With no DTOs the result falls back to pageCacheMustInput, and with
     * DTOs but no conf it is false.
     */
    public static boolean isFieldMustInputByPerm(DynamicObject conf, List<?> rawFieldEntryEvaDtos,String pageCacheMustInput, String fieldKey) {
       if (HRStringUtils.isEmpty(fieldKey)) {
           return false;
       } else {
           if (ObjectUtils.isEmpty(rawFieldEntryEvaDtos)) {
               // The cached value is split on commas and each entry is compared whole, so for
               // example the key "amt" is not found in "totalamt,rate".
               return pageCacheMustInput != null ? Arrays.stream(pageCacheMustInput.split(",")).map(String::trim).anyMatch(fieldKey::equals) : false;
           } else if (conf == null) {
               return false;
           } else {
               DynamicObjectCollection entryEntity = conf.getDynamicObjectCollection("entryentity");
               for (DynamicObject fieldInfo : entryEntity) {
                   // Configured numbers are trimmed before comparison, but fieldKey is not.
                   if (!fieldKey.equals(HRStringUtils.trim(fieldInfo.getString("areafield.number")))) {
                       continue;
                   }
                   // This row's area-field id is the link between the configuration and the DTOs.
                   long areaFieldId = fieldInfo.getLong("areafield.id");
                   for (Object rawDto : rawFieldEntryEvaDtos) {
                       if (rawDto == null) {
                           continue;
                       }
                       Long dtoAreaFieldId = null;
                       Boolean dtoMustInput = null;
                       // DTOs may arrive as typed objects or as JSON objects, and both supply the
                       // same id and flag. Entries of any other type leave both values null and
                       // never match.
                       if (rawDto instanceof ContentFieldEntryEvaDto) {
                           ContentFieldEntryEvaDto dto = (ContentFieldEntryEvaDto)rawDto;
                           dtoAreaFieldId = dto.getAreaFieldId();
                           dtoMustInput = dto.getFieldMustInputItem();
                       } else if (rawDto instanceof JSONObject) {
                           JSONObject json = (JSONObject)rawDto;
                           dtoAreaFieldId = json.getLong("areaFieldId");
                           dtoMustInput = json.getBoolean("fieldMustInputItem");
                       }

                       // The first DTO with the same id decides the result. A null flag counts as
                       // false, so id 5 with no flag gives false.
                       if (dtoAreaFieldId != null && Long.valueOf(areaFieldId).equals(dtoAreaFieldId)) {
                           return Boolean.TRUE.equals(dtoMustInput);
                       }
                   }
                   // Only the first configuration row with a matching number is examined. If no
                   // DTO carries its id, the field is not required.
                   return false;
               }

               // Reached when no configuration row matches fieldKey.
               return false;
           }
       }
    }

    /**
     * 初始化地区字段值
     * @param refIndicatorId 指标id
     * @param genAreaId 地区id
     */
    public static void initAreaFiledValue(IDataModel model, IFormView view, Long refIndicatorId,Long genAreaId) {
        // Loads the indicator once. Its indicatorlib id selects the field map, and its properties
        // supply the values.
        IndicatorEntityService indicatorEntityService = new IndicatorEntityService();
        //查询指标
        DynamicObject indicatorDyn = indicatorEntityService.loadSingle(refIndicatorId);
        //查询指标库
        Long indicatorlibId = indicatorDyn.getLong("indicatorlib.id");
        //查询指标地区配置
        IndicatorLibForMapEntityService indicatorLibFormmapEntityService = new IndicatorLibForMapEntityService();
        // Keys are indicator properties and values are form field keys. For example, an entry
        // "name" → "indname" copies the indicator's name into field indname.
        Map<String, String> fieldNumberMap = indicatorLibFormmapEntityService.getFieldMap(indicatorlibId, genAreaId);
        for (Map.Entry<String, String> entry : fieldNumberMap.entrySet()) {
            // Mappings whose target control is not on this view are skipped, so one map can serve
            // forms with different layouts.
            if (null != entry.getValue() && null != view.getControl(entry.getValue())) {
                model.setValue(entry.getValue(), indicatorDyn.get(entry.getKey()));
            }
        }
        //评估方式默认值
        if(null != view.getControl("evalmode")){
            // Runs after the mapped values, so the MARK code wins even if the map also targets
            // evalmode.
            model.setValue("evalmode", EvalModeEnum.MARK.getCode());
        }
    }

}
