/*
 * Opens the change-style dialog under a scheme form and checks what it returns to the scheme page
 * through a close callback. The dialog gets flowid, vid and flowType "2". From the seeded
 * pbs_workflow rows it shows flow 5001's version V0001 in the version entry when style "2" is
 * picked. On confirm it returns the flow id, the chosen style and a tempVersionId: 5006 for flow
 * 5001, and the flow's own id for 5003 and 5004. The Opener only receives data when the dialog is
 * closed, so two tests close the dialog and one reads the records.
 */
package kd.opmc.epa.formplugin.web.perfworkflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Store;

/** The change-style dialog: it lists the flow's temporary version and returns the chosen style with the version to edit. */
class PerfFlowHisChangeStylePluginTest {

    /** The scheme page that opened the dialog; keeps what came back. */
    static final class Opener extends AbstractFormPlugin {
        /**
         * Stays null until the callback fires, which happens only when the dialog closes.
         */
        Object returned;

        @Override
        public void closedCallBack(ClosedCallBackEvent e) {
            // Keeps the dialog's return data for the assertions.
            this.returned = e.getReturnData();
        }
    }

    /**
     * One Opener per test instance, shared by the scheme form and the dialog's close callback.
     */
    private final Opener opener = new Opener();

    @BeforeEach
    void seed() {
        Store.reset();
        // Flow 5001 is published as V0001 and has two rows with masterid 5001: 5002 (publishstatus
        // 10, datastatus 1) and 5006 (published, V0002). Flow 5003 is unpublished, and 5004 is
        // published with no rows pointing at it.
        Store.seed("""
            {"pbs_workflow": [{"id": 5001, "name": "评估A", "publishstatus": "20", "hisversion": "V0001"},
               {"id": 5002, "masterid": 5001, "name": "评估A", "publishstatus": "10", "datastatus": "1"},
               {"id": 5006, "masterid": 5001, "name": "评估A", "publishstatus": "20", "hisversion": "V0002"},
               {"id": 5003, "name": "制定B", "publishstatus": "10", "hisversion": "V0003"},
               {"id": 5004, "name": "面谈C", "publishstatus": "20", "hisversion": "V0001"}]}
            """);
        // Registers versionentry as an EntryGrid so that its rows and visibility are recorded.
        FormView.defineControl("versionentry", EntryGrid.class);
    }

    private FormView open(long flowId) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("epa_perfworkflow");
        // The scheme form gets the Opener so that the callback below has a plugin to deliver to.
        FormView scheme = FormView.create(p, null, opener);
        FormShowParameter d = new FormShowParameter();
        d.setFormId("epa_hischangestyle");
        // Without this callback the dialog's return data never reaches the Opener.
        d.setCloseCallBack(new CloseCallBack(opener, "epa_hischangestyle"));
        // vid is set equal to flowid; the link check expects vid=5001 to be passed on.
        Map.of("flowid", flowId, "vid", flowId, "flowType", "2").forEach(d::setCustomParam);
        // The dialog is a child of the scheme form, so its return goes to that parent.
        FormView dialog = FormView.create(d, scheme, new PerfFlowHisChangeStylePlugin());
        dialog.open();
        return dialog;
    }

    @Test
    void aNewVersionReturnsTheCurrentPublishedVersion() {
        FormView dialog = open(5001L);
        // Style "2" shows versionentry, filled with V0001 in row 0.
        dialog.getModel().setValue("radiogroupfield", "2");
        // The link on row 0 opens epa_assessworkflow in a new main tab in VIEW for pk 5001, with
        // tipRef=true and the same flowType.
        dialog.fireHyperLink("entryid", 0);
        // Switching back to style "1" hides versionentry again before confirming.
        dialog.getModel().setValue("radiogroupfield", "1");
        dialog.invokeOperation("confirm");
        // Closing delivers the confirmed data to the Opener.
        dialog.close();

        // For flow 5001 the returned version is 5006, the published row with masterid 5001, while
        // flowid stays 5001.
        assertEquals(Map.of("flowid", 5001L, "tempVersionId", 5006L, "radiogroupfield", "1"), opener.returned);
        assertTrue(dialog.getRecords().containsAll(List.of("epa_hischangestyle: setValue version = V0001 row 0",
            "epa_hischangestyle: setVisible true versionentry", "epa_hischangestyle: setVisible false versionentry",
            "epa_hischangestyle: showForm epa_assessworkflow MainNewTabPage VIEW pk=5001 "
                + "{vid=5001, assessruleid=null, tipRef=true, flowType=2} callback=epa_assessworkflow")));
    }

    @Test
    void editingTheTemporaryVersionAndAFlowWithoutPublishedVersionKeepTheFlowId() {
        // Flow 5003 has no other version rows and is not published.
        FormView dialog = open(5003L);
        dialog.getModel().setValue("radiogroupfield", "1");
        dialog.invokeOperation("confirm");
        dialog.getModel().setValue("radiogroupfield", "2");
        // Confirming twice without closing gives two returns; the records show both.
        dialog.invokeOperation("confirm");

        // Both styles return 5003 as tempVersionId and as flowid.
        assertTrue(dialog.getRecords().containsAll(List.of(
            "epa_hischangestyle: returnDataToParent {radiogroupfield=1, tempVersionId=5003, flowid=5003}",
            "epa_hischangestyle: returnDataToParent {radiogroupfield=2, tempVersionId=5003, flowid=5003}")));
    }

    @Test
    void aFlowWithoutTemporaryVersionReturnsItsOwnId() {
        // Flow 5004 is published but no row names it as master.
        FormView dialog = open(5004L);
        dialog.getModel().setValue("radiogroupfield", "1");
        dialog.invokeOperation("confirm");
        dialog.close();

        // Without a temporary version the dialog returns the flow's own id as tempVersionId.
        assertEquals(Map.of("flowid", 5004L, "tempVersionId", 5004L, "radiogroupfield", "1"), opener.returned);
    }
}
