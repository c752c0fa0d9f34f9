/*
 * Adds an indicator group for activity 100 under the group set 950 page and saves it three times:
 * with no name, with a name that trims to an existing one, and with a new name. The third save
 * stores a numbered group with one area entry for each area of assess form 300 and returns its key
 * to the parent.
 */
package kd.opmc.epa.formplugin.web.indicator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

/** A new group gets a number, a unique trimmed name and one area instance per area of the activity's assess form. */
class IndicatorGroupBasePluginTest {

    @Test
    void checksTheNameAndCreatesTheAreasOnFirstSave() {
        Store.reset();
        Store.seed(IndicatorSeed.GROUPS);
        // Group set 950 lists group 900 and is opened in edit mode as the parent page of the new
        // group.
        Store.seed("{\"epa_indicatorgroupset\": [{\"id\": 950, \"indicatorgroupentry\": ["
            + "{\"indicatorgroup\": {\"id\": 900, \"_entity\": \"epa_indicatorgroup\"}}]}]}");
        BaseShowParameter pp = new BaseShowParameter();
        pp.setFormId("epa_indicatorgroupset");
        pp.setPkId(950L);
        pp.setStatus(OperationStatus.EDIT);
        FormView parent = FormView.create(pp, null);
        parent.open();
        BaseShowParameter p = new BaseShowParameter();
        p.setFormId("epa_indicatorgroup");
        p.setStatus(OperationStatus.ADDNEW);
        // Activity 100 uses assess form 300, whose three area entries become the new group's
        // areas.
        p.setCustomParam("activityid", "100");
        FormView view = FormView.create(p, parent, new IndicatorGroupBasePlugin());
        view.open();

        // The first save has no name and fails the required check. Then " Sales group " trims to
        // group 900's name and is refused as already existing.
        view.invokeOperation("save");
        view.getModel().setValue("name", " Sales group ");
        view.invokeOperation("save");
        assertTrue(view.getRecords().containsAll(List.of("epa_indicatorgroup: showErrorNotification 请填写必填项。",
            "epa_indicatorgroup: showErrorNotification 制定分组的“epa_indicatorgroup_base”名称已存在。")));
        view.getModel().setValue("name", " Service group ");
        view.invokeOperation("save");

        // The seed holds groups 900 and 901, so the new group is the third row when loaded by id.
        DynamicObject group = Store.load("epa_indicatorgroup", new QFilter[0], "id").get(2);
        assertEquals("Service group", group.getString("name"));
        // The number is the entity id, a dash and the sequence 000001 for the first group numbered
        // here.
        assertEquals("epa_indicatorgroup-000001", group.getString("number"));
        // The areas follow form 300's entries in order (2, 3, 6), and the indicator area's new
        // instance is linked to its config 501.
        assertEquals(List.of(2L, 3L, 6L), group.getDynamicObjectCollection("indareaconfentry").stream()
            .map(row -> row.getLong("area.id")).collect(Collectors.toList()));
        assertEquals(501L, Store.row("epa_genareainstance", group.getDynamicObjectCollection("indareaconfentry")
            .get(0).getLong("areainstance")).getLong("areaconf"));
        assertTrue(view.getRecords().contains("epa_indicatorgroup: returnDataToParent " + group.getPkValue()));
    }
}
