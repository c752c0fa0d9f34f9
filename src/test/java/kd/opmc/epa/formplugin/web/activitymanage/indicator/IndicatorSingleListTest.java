/*
 * Checks that clicking the name hyperlink in row 1 of the IndicatorSingleList list opens
 * epa_indicator_single for that row's object, 9002, in a new tab inside singlepersonap.
 */
package kd.opmc.epa.formplugin.web.activitymanage.indicator;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.list.ListView;
import kd.bos.standin.Store;

/** The single-person workbench list opens the clicked object's indicator form in a new tab. */
class IndicatorSingleListTest {

    @Test
    void aHyperlinkOpensThatObjectsForm() {
        Store.reset();
        Store.seed("{'epa_actevalobj': [{'id': 9001, 'name': '张三'}, {'id': 9002, 'name': '李四'}]}");
        // The list is created without a parent view.
        ListView list = ListView.create("epa_actevalobj", null, new IndicatorSingleList());
        list.open();
        list.fireHyperLink("name", 1);
        assertTrue(list.getRecords().contains("epa_actevalobj: showForm epa_indicator_single MainNewTabPage in singlepersonap pk=9002"));
    }
}
