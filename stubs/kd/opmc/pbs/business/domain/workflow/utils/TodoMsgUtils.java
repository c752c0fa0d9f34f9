// Stand-in for the performance base services' to-do messages kept in the personal self-service to-do list.
package kd.opmc.pbs.business.domain.workflow.utils;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.SaveServiceHelper;
import kd.bos.standin.Store;

/**
 * To-dos are rows of pss_todomsg: the message's fields ("relateId" the evaluation object,
 * "processor" the user, "taskStatus" "0" open / "1" done, names as text in the current language).
 */
public class TodoMsgUtils {
    private static final String TODO = "pss_todomsg";

    private TodoMsgUtils() {
    }

    /** Stores each message as a to-do (an existing one of the same object and processor is updated). */
    public static void syncTodoMsgToPSS(List<Map<String, Object>> messages) {
        for (Map<String, Object> message : messages) {
            DynamicObject todo = BusinessDataServiceHelper.loadSingle(TODO, "id", new QFilter[]{
                new QFilter("relateid", "=", String.valueOf(message.get("relateId")))
                    .and("processor", "=", String.valueOf(message.get("processor")))});
            todo = todo == null ? BusinessDataServiceHelper.newDynamicObject(TODO) : todo;
            for (Map.Entry<String, Object> field : message.entrySet()) {
                Object value = field.getValue();
                if (value instanceof Map) {
                    LocaleString text = new LocaleString();
                    ((Map<?, ?>) value).forEach((k, v) -> text.put(String.valueOf(k), String.valueOf(v)));
                    value = text;
                }
                todo.set(field.getKey().toLowerCase(), value);
            }
            SaveServiceHelper.save(new DynamicObject[]{todo});
        }
        Store.note("pss todo sync " + messages.size());
    }

    /** Marks the open to-dos of the evaluation object with that status ("1" done). */
    public static void syncTodoMsgToPSS(DynamicObject evalObj, String taskStatus) {
        if (evalObj == null) {
            return;
        }
        for (DynamicObject todo : BusinessDataServiceHelper.load(TODO, "id", new QFilter[]{
            new QFilter("relateid", "=", String.valueOf(evalObj.getPkValue())).and("taskstatus", "=", "0")})) {
            todo.set("taskstatus", taskStatus);
            todo.set("modifytime", new Date());
            SaveServiceHelper.save(new DynamicObject[]{todo});
        }
        Store.note("pss todo status " + evalObj.getPkValue() + " " + taskStatus);
    }

    /** The text as a multi-language text in the current language. */
    public static LocaleString getLocaleString(String text) {
        return new LocaleString(text);
    }

    /** The text under every language the platform offers. */
    public static Map<String, String> getEnabledLangMap(String text) {
        Map<String, String> map = new LinkedHashMap<>();
        for (Lang lang : Lang.values()) {
            map.put(lang.name(), text);
        }
        return map;
    }

    /** Puts into target every non-empty text of the sources, later sources winning. */
    @SuppressWarnings("unchecked")
    public static void mergeMultipleMaps(Map<String, String> target, Map[] sources) {
        for (Map<String, String> source : sources) {
            source.forEach((lang, text) -> {
                if (text != null && !text.isEmpty()) {
                    target.put(lang, text);
                }
            });
        }
    }

    /**
     * The to-do title per language: the evaluated person's name and the node name, e.g. "张三的
     * 结果确认"; with urge, prefixed by the urge text.
     */
    public static Map<String, String> buildTaskName(DynamicObject evalObj, boolean urge, String urgeText,
                                                    LocaleString nodeName) {
        String person = evalObj == null ? "" : evalObj.getString("employee.name");
        Map<String, String> names = getEnabledLangMap(nodeName == null ? "" : nodeName.getLocaleValue());
        mergeMultipleMaps(names, new Map[]{nodeName == null ? new LinkedHashMap<>() : nodeName});
        Map<String, String> title = new LinkedHashMap<>();
        names.forEach((lang, node) -> title.put(lang, (urge ? urgeText : "")
                + ResManager.loadKDString("{0}的{1}", "TodoMsgUtils_0", "opmc-pbs-business", person == null ? "" : person, node)));
        return title;
    }

    /** The page link of a to-do: the form and its parameters as a query string. */
    public static String buildURL(Map<String, String> params) {
        return "/index.html?" + params.entrySet().stream().map(e -> e.getKey() + "=" + e.getValue())
                .collect(Collectors.joining("&"));
    }
}
