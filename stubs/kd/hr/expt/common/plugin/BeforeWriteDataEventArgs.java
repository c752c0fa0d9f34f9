// Stand-in for the HR export event before rows are written: each row as column index to cell ({"key": field, "val": text}).
package kd.hr.expt.common.plugin;

import java.util.List;
import java.util.Map;

public class BeforeWriteDataEventArgs {

    private List<Map<Integer, Map<String, Object>>> tplDataRows;

    private final Map<String, Integer> entityIdStartIndex;

    public BeforeWriteDataEventArgs(List<Map<Integer, Map<String, Object>>> tplDataRows,
            Map<String, Integer> entityIdStartIndex) {
        this.tplDataRows = tplDataRows;
        this.entityIdStartIndex = entityIdStartIndex;
    }

    public List<Map<Integer, Map<String, Object>>> getTplDataRows() {
        return tplDataRows;
    }

    public void setTplDataRows(List<Map<Integer, Map<String, Object>>> tplDataRows) {
        this.tplDataRows = tplDataRows;
    }

    /** Entity number to the index of its first column. */
    public Map<String, Integer> getEntityIdStartIndex() {
        return entityIdStartIndex;
    }
}
