package kd.opmc.epa.formplugin.web.utils.permission;

public class ExcuterSchemePermissionUtils {
}
