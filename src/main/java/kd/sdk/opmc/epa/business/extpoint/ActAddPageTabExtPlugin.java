package kd.sdk.opmc.epa.business.extpoint;

import kd.sdk.opmc.epa.business.extpoint.args.AssemblePageTabCountEventArgs;
import kd.sdk.opmc.epa.business.extpoint.args.CommonRefreshPageTabEventArgs;
import kd.sdk.opmc.epa.business.extpoint.args.GetTabsByLabIdEventArgs;
import kd.sdk.opmc.epa.business.extpoint.args.RefreshAddTabEventArgs;
import kd.sdk.opmc.epa.business.extpoint.args.ReqProcessManageABoByTabEventArgs;

/**
 * Extension point of the activity process page: which page and tabs belong to a node card, the
 * counts on the cards, and the refresh of each node's tabs. Every hook does nothing unless an
 * implementation overrides it.
 */
public interface ActAddPageTabExtPlugin {
    /**
     * Sets the page (ProcessManageApBo) that a tab shows.
     */
    default void onReqProcessManageABoByTab(ReqProcessManageABoByTabEventArgs args) {
    }

    /**
     * Sets the tab keys that a node card (lab id) shows.
     */
    default void onGetTabsByLabId(GetTabsByLabIdEventArgs args) {
    }

    /**
     * Sets the counts of the node cards of an activity.
     */
    default void onAssemblePageTabCount(AssemblePageTabCountEventArgs args) {
    }

    default void onRefreshAddTab(RefreshAddTabEventArgs args) {
    }

    default void onRefreshTargetFormulateTab(CommonRefreshPageTabEventArgs args) {
    }

    default void onRefreshTobeEvaluatedTab(CommonRefreshPageTabEventArgs args) {
    }

    default void onRefreshPerformSummaryTab(CommonRefreshPageTabEventArgs args) {
    }

    default void onRefreshPerfCalibrationTab(CommonRefreshPageTabEventArgs args) {
    }

    default void onRefreshConfirmTab(CommonRefreshPageTabEventArgs args) {
    }

    default void onShowOrRefreshRightList(CommonRefreshPageTabEventArgs args) {
    }
}
