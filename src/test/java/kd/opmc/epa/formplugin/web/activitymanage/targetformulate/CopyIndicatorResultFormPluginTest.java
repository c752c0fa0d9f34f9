/*
 * Checks the copy-result dialog. open passes a title, three messages and one error row, optionally
 * with group parameters, and then runs showdetail and download_error; file reads back the CSV that
 * was written. The plain case expects the title, the second message shown up front, all three
 * messages in the entry, and a CSV with name, number and reason columns. The group case expects
 * the group title and a CSV with a group column and a reason column.
 */
package kd.opmc.epa.formplugin.web.activitymanage.targetformulate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.form.control.Label;
import kd.bos.mvc.form.FormView;

/** Two messages up front, all of them in the detail, and the error rows as a file with the layout's columns. */
class CopyIndicatorResultFormPluginTest {

    /**
     * One failed object with a name, a number and a reason, one field for each CSV column.
     */
    private static final String ERRORS = "[{\"name\": \"Zhao Liu\", \"number\": \"E032\", \"reason\": \"no indicators\"}]";

    private static FormView open(boolean group) throws Exception {
        TfSeed.reset();
        for (String key : new String[] {"title", "grouptitle", "msg1", "msg2"}) {
            FormView.defineControl(key, Label.class);
        }
        Map<String, Object> params = new HashMap<>();
        params.put("title", "Copied: 1, failed: 2");
        // The first two messages are expected as msg1 and msg2, and the third only in the detail
        // entry at row 2.
        params.put("msgs", "[\"a: copied\", \"b: no indicators\", \"c: locked\"]");
        params.put("errorReason", ERRORS);
        // The group case adds isgroup and groupname, and groupname becomes the first CSV column's
        // title.
        if (group) {
            params.put("isgroup", false);
            params.put("groupname", "Group");
        }
        FormView view = TfSeed.open("epa_indicatorcopyresult", null, params, new CopyIndicatorResultFormPlugin());
        view.invokeOperation("showdetail");
        view.invokeOperation("download_error");
        return view;
    }

    private static String file() throws Exception {
        // The name carries today's date as yyyyMMdd, so the file must be written and read on the
        // same day; it is looked up under hr-export in the temp directory.
        String name = "错误原因_" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".csv";
        return Files.readString(Path.of(System.getProperty("java.io.tmpdir"), "hr-export", name));
    }

    @Test
    void showsTwoMessagesThenAllAndDownloadsTheErrors() throws Exception {
        FormView view = open(false);
        assertTrue(view.getRecords().containsAll(List.of("epa_indicatorcopyresult: title.setText(Copied: 1, failed: 2)",
            "epa_indicatorcopyresult: msg2.setText(b: no indicators)", "epa_indicatorcopyresult: setVisible true opendetail",
            "epa_indicatorcopyresult: setVisible true download_error", "epa_indicatorcopyresult: setValue msg = c: locked row 2")));
        assertEquals(3, view.getModel().getEntryEntity("entryentity").size());
        // Carriage returns are stripped so the check holds whatever line ending the writer uses.
        assertEquals("姓名,工号,错误原因\nZhao Liu,E032,no indicators\n", file().replace("\r", ""));
    }

    @Test
    void aGroupCopyNamesTheColumnAfterTheGroup() throws Exception {
        assertTrue(TfSeed.recorded(open(true), "grouptitle.setText(Copied: 1, failed: 2)"));
        // In group mode the title goes to grouptitle, and the name and number columns give way to
        // one column headed by groupname.
        assertEquals("Group,错误原因\nZhao Liu,no indicators\n", file().replace("\r", ""));
    }
}
