package kd.opmc.epa.formplugin.web.activitymanage.evaluate.evaluatinglist;

public class BaseEvalObjList {
}
