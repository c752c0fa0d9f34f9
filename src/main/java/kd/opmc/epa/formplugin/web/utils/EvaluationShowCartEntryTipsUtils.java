package kd.opmc.epa.formplugin.web.utils;

public class EvaluationShowCartEntryTipsUtils {
}
