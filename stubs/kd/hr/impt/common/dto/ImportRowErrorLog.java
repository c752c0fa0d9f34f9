// Stand-in for the HR import engine's log of one row: its span and the messages written for it.
package kd.hr.impt.common.dto;

import java.util.ArrayList;
import java.util.List;

public class ImportRowErrorLog {

    private final int startIndex;

    private final int endIndex;

    private final List<String> messages = new ArrayList<>();

    public ImportRowErrorLog(int startIndex, int endIndex) {
        this.startIndex = startIndex;
        this.endIndex = endIndex;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getEndIndex() {
        return endIndex;
    }

    public List<String> getMessages() {
        return messages;
    }
}
