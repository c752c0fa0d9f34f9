package kd.sdk.opmc.epa.business.extpoint;

import kd.sdk.opmc.epa.business.extpoint.args.ChangeNodeMapEventArgs;

/**
 * Extension point that may change the maps between assessment nodes and their checkbox keys.
 */
public interface ChangeNodeMapExtPlugin {
    void onChangeNodeMap(ChangeNodeMapEventArgs args);
}
