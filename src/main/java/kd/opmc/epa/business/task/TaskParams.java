/*
 * Shared helpers for the background tasks in this package: they decode task parameters, move an
 * evaluation object into a node, and build the custom feedback data the tasks report. toLong and
 * toLongList both start from plain, which decides whether a value needs deserializing.
 */
package kd.opmc.epa.business.task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.schedule.executor.AbstractTask;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;

/**
 * 后台任务参数的读取、评估对象进入节点与结果反馈：参数可能是原值、数组、集合或 Base64 序列化的文本
 */
final class TaskParams {

    private TaskParams() {
    }

    static Long toLong(Object value) {
        Object plain = plain(value);
        // The value is converted through its text form, so a Long, an Integer or a digit string
        // all work; null stays null.
        return plain == null ? null : Long.valueOf(String.valueOf(plain));
    }

    static List<Long> toLongList(Object value) {
        Object plain = plain(value);
        // Arrays and collections are read item by item. Any other value, including null or a
        // single number, gives an empty list. Each item is parsed from its text, so a non-numeric
        // item throws NumberFormatException.
        Collection<?> items = plain instanceof Object[] ? Arrays.asList((Object[]) plain)
                : plain instanceof Collection ? (Collection<?>) plain : new ArrayList<>(0);
        List<Long> ids = new ArrayList<>(items.size());
        for (Object item : items) {
            ids.add(Long.valueOf(String.valueOf(item)));
        }
        return ids;
    }

    /**
     * Base64 序列化的参数取原值，其它原样返回
     */
    @SuppressWarnings("unchecked")
    static <T> T plain(Object value) {
        // A non-empty string containing any non-digit character is treated as Base64 serialized
        // data. A digit-only string such as "123", and the empty string, are returned unchanged
        // for the caller to parse.
        if (value instanceof String && !((String) value).isEmpty() && !((String) value).chars().allMatch(Character::isDigit)) {
            return SerializationUtils.deSerializeFromBase64((String) value);
        }
        return (T) value;
    }

    /**
     * 评估对象进入第 nodeIndex 个节点的 node 状态，考核状态为进行中
     */
    static void enterNode(DynamicObject evalObj, AssessNodeStatusEnum node, int nodeIndex) {
        evalObj.set("assessstaus", AssessStausEnum.HAVE_IN_HAND.getStatus());
        evalObj.set("assessnode", node.getNodeId());
        evalObj.set("nodeindex", nodeIndex);
        evalObj.set("nodestatus", node.getStatus());
    }

    /**
     * 反馈结果：total、success、fail 计数与 msgList 消息（添加评估对象的结果另以 sucess 给出成功数）
     */
    static void feedback(AbstractTask task, int total, List<String> messages) {
        Map<String, Object> result = new HashMap<>(8);
        result.put("total", total);
        // success and sucess carry the same count; for example, total 10 with 3 messages gives 7
        // for both and 3 for fail.
        result.put("success", total - messages.size());
        result.put("sucess", total - messages.size());
        result.put("fail", messages.size());
        result.put("msgList", messages);
        task.feedbackCustomdata(result);
    }

    /**
     * 反馈启动、派发的结果：全部成功时 issuccess 为 "0"，否则为 "1"，data 的 item1 为统计、item2 为失败原因
     */
    static void feedbackStart(AbstractTask task, int total, List<String> failures, String caption) {
        Map<String, Object> result = new HashMap<>(4);
        // Example: total 5 with 2 failures gives issuccess "1", an item1 reading 3 successes and 2
        // failures, and an item2 that lists the failures one per line.
        result.put("issuccess", failures.isEmpty() ? "0" : "1");
        Map<String, Object> data = new HashMap<>(4);
        data.put("item1", ResManager.loadKDString("数据总条数：{0}，{1}成功：{2}，失败：{3}。", "TaskParams_0",
                "opmc-epa-business", total, caption, total - failures.size(), failures.size()));
        data.put("item2", String.join("\n", failures));
        result.put("data", data);
        task.feedbackCustomdata(result);
    }
}
