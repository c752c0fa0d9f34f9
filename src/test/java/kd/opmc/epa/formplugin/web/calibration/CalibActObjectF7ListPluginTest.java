package kd.opmc.epa.formplugin.web.calibration;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

/**
 * The object lookup of a calibration activity offers objects waiting at the calibration node or done
 * with the node before it, of the activities the user may see, not yet in the activity; picked rows
 * are named after their employees.
 */
class CalibActObjectF7ListPluginTest {

    @BeforeEach
    void seed() {
        Store.reset();
        Store.seed(CalibSeed.BASE);
        RequestContext.set(5L, 10L);
    }

    private static List<Object> shown(ListView list) {
        return list.getRows().stream().map(row -> row.getPkValue()).collect(Collectors.toList());
    }

    @Test
    void offersReadyObjectsNotYetInTheActivityAndNamesThePickedRows() {
        ListView list = ListView.create("epa_actevalobj", null, new CalibActObjectF7ListPlugin());
        list.getFormShowParameter().setCustomParam("calibact", 601L);
        list.open();
        assertEquals(List.of(404L, 405L), shown(list));

        list.select(404L, 405L);
        list.fireListRowClick(false);
        assertEquals(List.of("员工丁", "员工丙"),
            list.getSelectedRows().stream().map(row -> row.getName()).collect(Collectors.toList()));
    }

    /** The filter panel's choice of one activity. */
    static final class ActivityChosen extends AbstractListPlugin {
        @Override
        public void setFilter(SetFilterEvent e) {
            e.getQFilters().add(new QFilter("activity", "=", 102L));
        }
    }

    @Test
    void anActivityChosenInTheFilterLimitsTheOffer() {
        ListView list = ListView.create("epa_actevalobj", null, new ActivityChosen(), new CalibActObjectF7ListPlugin());
        list.getFormShowParameter().setCustomParam("calibact", 601L);
        list.open();

        assertEquals(List.of(404L), shown(list));
    }
}
