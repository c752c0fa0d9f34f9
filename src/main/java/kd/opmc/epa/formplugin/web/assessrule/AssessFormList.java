/*
 * Pins the sequence, number, name and creating organization columns of the assessment form list
 * before the columns are built.
 */
package kd.opmc.epa.formplugin.web.assessrule;

import java.util.Arrays;
import java.util.List;

import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

/**
 * assess form list plugin
 */
public final class AssessFormList extends HRDataBaseList
{
    private static final String FSEQ = "fseq";

    /**
     * before create list columns
     *
     * @param args before create list columns arguments
     */
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args)
    {
        List<String> fixedColumnList = Arrays.asList(FSEQ, "number", "name", "createorg.name");
        // Each listed key must match a column on the list, since the result of getListColumn is
        // used directly.
        fixedColumnList.forEach(column -> args.getListColumn(column).setFixed(true));
    }
}
