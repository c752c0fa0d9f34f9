package kd.opmc.epa.formplugin.web.perfworkflow.extpoint.impl;

public class ChangeNodeMapExtPluginImpl {
}
