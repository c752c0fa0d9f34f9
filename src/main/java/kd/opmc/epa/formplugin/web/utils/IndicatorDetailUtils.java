package kd.opmc.epa.formplugin.web.utils;

public class IndicatorDetailUtils {
}
