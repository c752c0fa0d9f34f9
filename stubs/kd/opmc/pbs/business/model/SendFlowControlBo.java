// Stand-in for the performance base services' message between the workflow chart control and its form.
package kd.opmc.pbs.business.model;

import java.util.List;

/**
 * What the workflow chart control and its form send each other as JSON: the page status (0 edit,
 * 1 view, 2 new), the operation, the "flow,node" coordinate, the processes to draw, a time stamp
 * and whether the operation went through.
 */
public class SendFlowControlBo {
    private int type;
    private String operate;
    private String checked;
    private List<FlowDefProcBo> data;
    private long timeStamp;
    private boolean flag;

    public int getType() {
        return this.type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getOperate() {
        return this.operate;
    }

    public void setOperate(String operate) {
        this.operate = operate;
    }

    public String getChecked() {
        return this.checked;
    }

    public void setChecked(String checked) {
        this.checked = checked;
    }

    public List<FlowDefProcBo> getData() {
        return this.data;
    }

    public void setData(List<FlowDefProcBo> data) {
        this.data = data;
    }

    public long getTimeStamp() {
        return this.timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public boolean isFlag() {
        return this.flag;
    }

    public void setFlag(boolean flag) {
        this.flag = flag;
    }
}
