/*
 * Helpers for form parameters. One turns a JSON object string into a HashMap. The two others grant
 * access to a form when the custom parameter isFromPlatformTask equals "1".
 */
package kd.opmc.epa.formplugin.web.utils.permission;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Iterator;

import kd.bos.form.FormShowParameter;
import kd.bos.form.events.PreOpenFormEventArgs;

public class CommonUtils {

    public static HashMap<String, Object> convertToMap(String jsonStr){
        HashMap<String, Object> map = new HashMap<>();
        // Only top-level keys are copied; nested objects and arrays stay as fastjson JSONObject
        // and JSONArray values.
        JSONObject jsonObject = JSONObject.parseObject(jsonStr);
        Iterator<String> keys = jsonObject.keySet().iterator();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = jsonObject.get(key);
            map.put(key, value);
        }
        return map;
    }

    public static void setHasRightForPlatformTask(PreOpenFormEventArgs e){
        FormShowParameter parameter = e.getFormShowParameter();
        // 来自wftask标记
        String isFromPlatformTask = (String)parameter.getCustomParam("isFromPlatformTask");
        if("1".equals(isFromPlatformTask)){
            parameter.setHasRight(true);
        }
    }

    /**
     * Reads the flag from the currently shown form and applies it to the form about to open, also
     * setting that form's app id to wftask. If either parameter is null, nothing changes.
     */
    public static void setHasRightForPlatformTask(FormShowParameter currentViewForm,FormShowParameter formShowParameter){
        if(currentViewForm!=null){
            // 来自wftask标记
            String isFromPlatformTask = (String)currentViewForm.getCustomParam("isFromPlatformTask");
            if("1".equals(isFromPlatformTask) && formShowParameter!=null){
                formShowParameter.setHasRight(true);
                formShowParameter.setAppId("wftask");
            }
        }
    }
}
