/*
 * Maps workflow pass-node ids to the checkbox keys that stand for them on a form, in both
 * directions. Each public lookup rebuilds both maps: the default pairs are filled first, and then
 * a registered ChangeNodeMapExtPlugin extension receives both maps through event args so it can
 * alter them. Nothing is cached, so every lookup reflects the current extension.
 */
package kd.opmc.epa.formplugin.web.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.extplugin.PluginFilter;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.opmc.epa.common.constants.PassNodeConstants;
import kd.opmc.epa.formplugin.web.perfworkflow.extpoint.impl.ChangeNodeMapExtPluginImpl;
import kd.sdk.opmc.epa.business.extpoint.ChangeNodeMapExtPlugin;
import kd.sdk.opmc.epa.business.extpoint.args.ChangeNodeMapEventArgs;

/**
 * <p>描述:节点与checkbox的对应关系处理工具类</p>
 */
public class NodeCheckBoxMapUtils {

    /*获取所有节点对应的checkbox*/
    public static String[] getAllCheckBox() {
        // Values of the node-to-checkbox map; their order follows HashMap iteration, not checkbox
        // numbering.
        Map<Long, String> checkboxNodeMap = getCheckboxNodeMap();
        return checkboxNodeMap.values().toArray(new String[0]);
    }

    /*根据节点id获取checkbox key*/
    public static String getCheckBoxKeyByNodeId(long nodeId) {
        Map<Long, String> checkboxNodeMap = getCheckboxNodeMap();
        // Returns null for a node id with no checkbox.
        return checkboxNodeMap.get(nodeId);
    }

    /*根据节点id集合获取checkbox key*/
    public static List<String> getCheckBoxKeyByNodeIds(List<Long> nodeIds) {
        List<String> allCheckBoxList = new ArrayList<String>(10);
        Map<Long, String> checkboxNodeMap = getCheckboxNodeMap();
        // Iterates the map, not nodeIds, so results follow map order, unmapped ids are skipped and
        // a repeated id adds its key only once.
        for (Map.Entry<Long, String> entry : checkboxNodeMap.entrySet()) {
            Long nodeId = entry.getKey();
            if (nodeIds.contains(nodeId)) {
                String checkboxKey = entry.getValue();
                allCheckBoxList.add(checkboxKey);
            }
        }
        return allCheckBoxList;
    }

    /*根据checkbox获取node_id*/
    public static Long getNodeIdByCheckBoxKey(final String checkBoxKey) {
        // Built separately from the node-to-checkbox map, so a key can resolve to a node even when
        // that node does not map back to it.
        Map<String, Long> nodeCheckboxMap = getNodeCheckboxMap();
        return nodeCheckboxMap.get(checkBoxKey);
    }

    /*构造 节点id和 checkbox key 之间的映射map*/
    public static Map<Long, String> getCheckboxNodeMap() {
        Map<Long, String> checkboxNodeMap = new HashMap<>(16);
        Map<String, Long> nodeCheckboxMap = new HashMap<>(16);

        // Both maps are built because the extension hook receives the pair; only the
        // node-to-checkbox one is returned.
        initMap(checkboxNodeMap, nodeCheckboxMap);

        return checkboxNodeMap;
    }

    /*构造 节点id和 checkbox key 之间的映射map*/
    public static Map<String, Long> getNodeCheckboxMap() {
        Map<Long, String> checkboxNodeMap = new HashMap<>(16);
        Map<String, Long> nodeCheckboxMap = new HashMap<>(16);

        // Built like getCheckboxNodeMap; here only the checkbox-to-node map is returned.
        initMap(checkboxNodeMap, nodeCheckboxMap);

        return nodeCheckboxMap;
    }

    /*映射map初始化*/
    public static void initMap(Map<Long, String> checkboxNodeMap, Map<String, Long> nodeCheckboxMap) {
        // Defaults go in first so the extension sees them and can change or remove entries.
        initNodeCheckBoxMap(checkboxNodeMap, nodeCheckboxMap);

        ChangeNodeMapEventArgs changeNodeMapEventArgs = new ChangeNodeMapEventArgs();
        changeNodeMapEventArgs.setCheckboxNodeMap(checkboxNodeMap);
        changeNodeMapEventArgs.setNodeCheckboxMap(nodeCheckboxMap);

        // 扩展插件可修改映射关系
        ChangeNodeMapExtPlugin changeNodeMapExtPluginImpl = new ChangeNodeMapExtPluginImpl();
        // The extension point name ties this proxy to ChangeNodeMapExtPlugin's onChangeNodeMap;
        // the local implementation is the fallback given to the factory.
        HRPluginProxy<ChangeNodeMapExtPlugin> proxy = HRPlugInProxyFactory.create(changeNodeMapExtPluginImpl, ChangeNodeMapExtPlugin.class, "kd.sdk.opmc.epa.business.extpoint.ChangeNodeMapExtPlugin#onChangeNodeMap", (PluginFilter) null);
        proxy.callReplaceIfPresent(plugin -> {
            plugin.onChangeNodeMap(changeNodeMapEventArgs);
            return null;
        });
    }

    /*映射map初始化*/
    public static void initNodeCheckBoxMap(Map<Long, String> checkboxNodeMap, Map<String, Long> nodeCheckboxMap) {
        // Both directions are written by hand, so a changed pair must be updated in both maps.
        checkboxNodeMap.put(PassNodeConstants.SET_INDICATOR, "checkbox1");
        checkboxNodeMap.put(PassNodeConstants.EVALUATE_PERF, "checkbox2");
        checkboxNodeMap.put(PassNodeConstants.SUMMARY_PERFORMANCE, "checkbox3");
        checkboxNodeMap.put(PassNodeConstants.CARLIBRATE_PERFORMANCE, "checkbox4");
        checkboxNodeMap.put(PassNodeConstants.CONFIRM_PERFRESULT, "checkbox5");
        checkboxNodeMap.put(PassNodeConstants.INTERVIEW_PERFORMANCE, "checkbox6");

        nodeCheckboxMap.put("checkbox1", PassNodeConstants.SET_INDICATOR);
        nodeCheckboxMap.put("checkbox2", PassNodeConstants.EVALUATE_PERF);
        // The reverse entries for checkbox3 to checkbox6 are written as numeric literals, not the
        // constants used in the forward map.
        nodeCheckboxMap.put("checkbox3", 5L);
        nodeCheckboxMap.put("checkbox4", 6L);
        nodeCheckboxMap.put("checkbox5", 8L);
        nodeCheckboxMap.put("checkbox6", 7L);
    }
}
