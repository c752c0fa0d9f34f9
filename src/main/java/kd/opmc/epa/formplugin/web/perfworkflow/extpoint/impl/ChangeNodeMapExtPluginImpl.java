package kd.opmc.epa.formplugin.web.perfworkflow.extpoint.impl;

import java.util.Map;

import kd.sdk.opmc.epa.business.extpoint.ChangeNodeMapExtPlugin;
import kd.sdk.opmc.epa.business.extpoint.args.ChangeNodeMapEventArgs;

/**
 * <p>描述:节点与checkbox对应关系扩展的默认实现</p>
 * Keeps the preset pairs and makes the two maps agree: a pair found in only one direction is added
 * to the other map, so a lookup from either side gives the same pair.
 */
public class ChangeNodeMapExtPluginImpl implements ChangeNodeMapExtPlugin {

    @Override
    public void onChangeNodeMap(ChangeNodeMapEventArgs args) {
        Map<Long, String> checkboxNodeMap = args.getCheckboxNodeMap();
        Map<String, Long> nodeCheckboxMap = args.getNodeCheckboxMap();
        if (checkboxNodeMap == null || nodeCheckboxMap == null) {
            return;
        }
        checkboxNodeMap.forEach((nodeId, checkBoxKey) -> nodeCheckboxMap.putIfAbsent(checkBoxKey, nodeId));
        nodeCheckboxMap.forEach((checkBoxKey, nodeId) -> checkboxNodeMap.putIfAbsent(nodeId, checkBoxKey));
    }
}
