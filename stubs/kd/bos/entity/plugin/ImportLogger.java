// Stand-in for the platform's import log: the messages of each imported row, by row index, and whether the row failed.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ImportLogger {
    private Map<Integer, List<ImportLog>> logCache = new TreeMap<>();

    public Map<Integer, List<ImportLog>> getLogCache() {
        return this.logCache;
    }

    public void setLogCache(Map<Integer, List<ImportLog>> logCache) {
        this.logCache = logCache;
    }

    /** Adds a message to the row's list and returns it. */
    public ImportLog log(int rowIndex, String message) {
        ImportLog log = new ImportLog(message);
        this.logCache.computeIfAbsent(rowIndex, index -> new ArrayList<>()).add(log);
        return log;
    }

    /** One message of a row. */
    public static class ImportLog {
        private final String message;
        private boolean failed;

        public ImportLog(String message) {
            this.message = message;
        }

        /** Marks the row as failed. */
        public ImportLog fail() {
            this.failed = true;
            return this;
        }

        public String getMessage() {
            return this.message;
        }

        public boolean isFailed() {
            return this.failed;
        }
    }
}
