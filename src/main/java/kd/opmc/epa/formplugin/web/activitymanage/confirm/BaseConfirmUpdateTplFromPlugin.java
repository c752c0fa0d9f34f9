package kd.opmc.epa.formplugin.web.activitymanage.confirm;

public class BaseConfirmUpdateTplFromPlugin {
}
