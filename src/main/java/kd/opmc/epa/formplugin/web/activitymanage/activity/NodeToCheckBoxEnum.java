package kd.opmc.epa.formplugin.web.activitymanage.activity;

public enum NodeToCheckBoxEnum {
}
