package kd.opmc.epa.formplugin.web.activitymanage.actevalobj;

public class EvalObjectInHandList {
}
