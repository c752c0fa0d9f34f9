package kd.opmc.epa.formplugin.web.assessrule.areaedit;

public class DrawAreaUtils {
}
