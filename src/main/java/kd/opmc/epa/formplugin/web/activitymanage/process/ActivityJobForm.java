package kd.opmc.epa.formplugin.web.activitymanage.process;

public class ActivityJobForm {
}
