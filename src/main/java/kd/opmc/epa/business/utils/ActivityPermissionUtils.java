package kd.opmc.epa.business.utils;

public class ActivityPermissionUtils {
}
