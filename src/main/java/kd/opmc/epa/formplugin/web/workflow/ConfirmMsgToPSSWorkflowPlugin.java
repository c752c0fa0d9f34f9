/*
 * Workflow plugin with no members, so every IWorkflowPlugin hook keeps its default.
 */
package kd.opmc.epa.formplugin.web.workflow;

import kd.bos.workflow.engine.extitf.IWorkflowPlugin;

public class ConfirmMsgToPSSWorkflowPlugin implements IWorkflowPlugin {

}
