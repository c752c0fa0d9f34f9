package kd.opmc.epa.formplugin.web.activitymanage.evaluate.utils;

public class OpmcJobForm {
}
