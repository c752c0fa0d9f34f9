/*
 * Reads and expires open confirmation to-dos in the personal self-service to-do entity for one
 * evaluation object. Both public methods share loadTodoMsgs, which selects only to-dos with the
 * confirm task type and the open status. One method returns the user ids of the current
 * processors. The other marks as expired every open to-do whose processor is not in a given list.
 */
package kd.opmc.epa.business.external.pss.impl;

import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.SaveServiceHelper;

/**
 * 个人自助待办（pss_todomsg）中的确认待办：relateid 评估对象、processor 处理人用户 id、tasktype 1008、
 * taskstatus 0 待办 / 1 已办 / 2 已失效
 */
public class PSSTodoMsgService {

    private static final String ENTITY_TODO_MSG = "pss_todomsg";

    private static final String TASK_TYPE_CONFIRM = "1008";

    private static final String STATUS_TODO = "0";

    private static final String STATUS_EXPIRED = "2";

    /**
     * 评估对象未失效的确认待办的处理人
     */
    public Set<Long> getConfirmTodoMsgTodoHandlers(String actEvalObjId) {
        // Processors are stored as text. Null or empty values are dropped before parsing, and the
        // set removes repeated users.
        return this.loadTodoMsgs(actEvalObjId).stream().map(todo -> todo.getString("processor"))
                .filter(processor -> processor != null && !processor.isEmpty()).map(Long::valueOf).collect(Collectors.toSet());
    }

    /**
     * 按评估对象与当前处理人失效原确认待办：处理人已不在当前处理人中的待办置为已失效
     */
    public void expireConfirmTodoMsgByObjAndHandlerId(String actEvalObjId, List<Long> handlerIds) {
        // Handler ids are turned into strings so they can be compared with the text processor
        // field.
        List<String> processors = handlerIds.stream().map(String::valueOf).collect(Collectors.toList());
        DynamicObject[] todos = this.loadTodoMsgs(actEvalObjId).stream()
                .filter(todo -> !processors.contains(todo.getString("processor"))).toArray(DynamicObject[]::new);
        for (DynamicObject todo : todos) {
            todo.set("taskstatus", STATUS_EXPIRED);
            todo.set("modifytime", new Date());
        }
        // Called even when nothing matched. The fields changed here, taskstatus and modifytime,
        // are among those selected in loadTodoMsgs.
        SaveServiceHelper.save(todos);
    }

    private List<DynamicObject> loadTodoMsgs(String actEvalObjId) {
        // Loads only the selected fields, and only to-dos for this object that have the confirm
        // type and the open status.
        return List.of(BusinessDataServiceHelper.load(ENTITY_TODO_MSG, "id,processor,taskstatus,modifytime", new QFilter[]{
            new QFilter("relateid", "=", actEvalObjId), new QFilter("tasktype", "=", TASK_TYPE_CONFIRM),
            new QFilter("taskstatus", "=", STATUS_TODO)}));
    }
}
