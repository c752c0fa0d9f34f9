package kd.opmc.epa.formplugin.web.activitymanage.evaluate.evaluatinglist;

import kd.opmc.epa.formplugin.web.activitymanage.actevalobj.EvalObjBaseList;

/**
 * 评估中考核对象列表基类：沿用考核对象列表基类（活动的分组、节点过滤与刷新、导入处理）
 */
public class BaseEvalObjList extends EvalObjBaseList {
}
