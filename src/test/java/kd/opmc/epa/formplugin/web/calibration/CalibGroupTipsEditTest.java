/*
 * Tests the group summary form, which opens under a parent epa_calibgroupbase page whose page
 * cache holds the group id under cache_calibgroup_id. The summary shows that group, even though
 * the saved summary row points at group 803. Its edit operation opens the group's own form for
 * editing and passes the group's calibration activity along. An unknown id or no id still lets
 * operations succeed without opening anything. A calibrating group gets the edit button hidden.
 */
package kd.opmc.epa.formplugin.web.calibration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Store;

/** The group summary shows the group its parent page caches and opens it for editing while it is new. */
class CalibGroupTipsEditTest {

    @BeforeEach
    void seed() {
        Store.reset();
        Store.seed(CalibSeed.BASE);
        Store.seed(CalibSeed.GROUPS);
        // a saved summary: its calibgroup field refers to epa_calibgroup
        Store.seed("{\"epa_calibgrouptips\": [{\"id\": 1, \"calibgroup\": {\"id\": 803, \"_entity\": \"epa_calibgroup\"}}]}");
    }

    private static FormView open(String groupId) {
        FormView parent = CalibSeed.page("epa_calibgroupbase", new CalibSeed.Opener());
        // A null groupId is put as is, covering a parent with no cached group.
        parent.getPageCache().put("cache_calibgroup_id", groupId);
        FormShowParameter p = new FormShowParameter();
        p.setFormId("epa_calibgrouptips");
        FormView tips = FormView.create(p, parent, new CalibGroupTipsEdit());
        tips.open();
        return tips;
    }

    @Test
    void showsTheCachedGroupAndOpensItForEditing() {
        FormView tips = open("801");
        assertEquals("研发组", tips.getModel().getDataEntity().getString("calibgroup.name"));

        tips.invokeOperation("edit");
        // The form opens in a new main tab in EDIT state for pk 801, with calibActivityId 601
        // taken from group 801's calibactivity in GROUPS.
        assertTrue(tips.getRecords().contains("epa_calibgrouptips: showForm epa_calibgroup MainNewTabPage EDIT pk=801 {calibActivityId=601}"));
    }

    @Test
    void aDeletedOrMissingGroupOpensAndRunsOperationsWithoutEditing() {
        // Id 899 is not seeded and null leaves the cache without a group; both still open, and
        // edit succeeds without any showForm record.
        for (String groupId : new String[] {"899", null}) {
            FormView tips = open(groupId);
            assertTrue(tips.invokeOperation("edit").isSuccess());
            assertFalse(tips.getRecords().stream().anyMatch(r -> r.contains("showForm")));
        }
    }

    @Test
    void theEditButtonIsHiddenForACalibratingGroup() {
        // The hide is recorded while opening, only for 802, the group GROUPS seeds with datastatus
        // "20".
        assertTrue(open("802").getRecords().contains("epa_calibgrouptips: setVisible false edit"));
        assertFalse(open("801").getRecords().contains("epa_calibgrouptips: setVisible false edit"));
    }
}
