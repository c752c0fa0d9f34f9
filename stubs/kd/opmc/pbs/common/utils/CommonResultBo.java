// Stand-in for the performance base services' result of a batch call: a code and the failures by id.
package kd.opmc.pbs.common.utils;

import java.util.LinkedHashMap;
import java.util.Map;

/** Result of a batch call: code 0 when every item passed, 1 when detailMap names the ones that failed. */
public class CommonResultBo {
    private final int code;
    private final Map<Long, String> detailMap;

    public CommonResultBo(Map<Long, String> detailMap) {
        this.detailMap = new LinkedHashMap<>(detailMap);
        this.code = detailMap.isEmpty() ? 0 : 1;
    }

    public int getCode() {
        return this.code;
    }

    public Map<Long, String> getDetailMap() {
        return this.detailMap;
    }
}
