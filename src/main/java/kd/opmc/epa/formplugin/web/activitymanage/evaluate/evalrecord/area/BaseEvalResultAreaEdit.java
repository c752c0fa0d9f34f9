package kd.opmc.epa.formplugin.web.activitymanage.evaluate.evalrecord.area;

public class BaseEvalResultAreaEdit {
}
