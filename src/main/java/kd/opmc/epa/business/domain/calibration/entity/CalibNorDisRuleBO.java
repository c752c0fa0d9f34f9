/*
 * Holds one row of a calibration group's normal-distribution rule as built by
 * CalibGroupNordisRuleHelper.generateCalibNorDisRuleBosByNorDisRuleObj and then judged by
 * CalibGroupNordisRuleHelper.isFit: the level combination with its names and sequences, the check
 * type, lower and upper operators with percentages, optional headcount quotas, and the actual
 * headcount of the combination. The fields are plain mutable state with no validation, and the
 * list setters store the given list itself rather than a copy.
 */
package kd.opmc.epa.business.domain.calibration.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * 校准组正态分布规则的一行：档级组合、校验方式、运算符与比例、名额，以及该档级组合的实际人数
 */
public class CalibNorDisRuleBO {

    /** 规则分录 id，按档级生成时为 0 */
    private long entryId;

    /** 档级（绩效等级分录）id */
    private List<String> mulScoreLevels = new ArrayList<>(4);

    /**
     * Level names joined with "、"; ids with no known name are dropped, so it can list fewer levels
     * than mulScoreLevels.
     */
    private String mulScoreLevelsName;

    /** 档级序号 */
    private List<Integer> perfLevelSeqList = new ArrayList<>(4);

    /**
     * Sum of the per-sequence headcounts over every entry of perfLevelSeqList; isFit compares it
     * against the planned bounds.
     */
    private int realEmployeeCount;

    /**
     * Raw exptype code, read through ExpTypeEnum.getExtTypeEnum; an unknown code becomes OTHER and
     * isFit then passes the row.
     */
    private String expType;

    /**
     * Lower-bound operator symbol; isFit only checks whether it is "<", making the bound strict,
     * and treats anything else as inclusive.
     */
    private String opeOne;

    /**
     * Lower-bound percentage of the total headcount, used when the divide type is percent; for
     * example 10 of 35 people gives 3.5 before rounding.
     */
    private int numOne;

    /**
     * Upper-bound operator symbol, parsed with OperatorEnum.getOperatorEnum when the row is
     * checked.
     */
    private String opeTwo;

    /**
     * Upper-bound percentage, turned into a planned headcount the same way as numOne.
     */
    private int numTwo;

    /** 名额下限，未设置为 null */
    private Integer employeeCountOne;

    /** 名额上限，未设置为 null */
    private Integer employeeCountTwo;

    public long getEntryId() {
        return this.entryId;
    }

    public void setEntryId(long entryId) {
        this.entryId = entryId;
    }

    public List<String> getMulScoreLevels() {
        return this.mulScoreLevels;
    }

    public void setMulScoreLevels(List<String> mulScoreLevels) {
        this.mulScoreLevels = mulScoreLevels;
    }

    public String getMulScoreLevelsName() {
        return this.mulScoreLevelsName;
    }

    public void setMulScoreLevelsName(String mulScoreLevelsName) {
        this.mulScoreLevelsName = mulScoreLevelsName;
    }

    public List<Integer> getPerfLevelSeqList() {
        return this.perfLevelSeqList;
    }

    public void setPerfLevelSeqList(List<Integer> perfLevelSeqList) {
        this.perfLevelSeqList = perfLevelSeqList;
    }

    public int getRealEmployeeCount() {
        return this.realEmployeeCount;
    }

    public void setRealEmployeeCount(int realEmployeeCount) {
        this.realEmployeeCount = realEmployeeCount;
    }

    public String getExpType() {
        return this.expType;
    }

    public void setExpType(String expType) {
        this.expType = expType;
    }

    public String getOpeOne() {
        return this.opeOne;
    }

    public void setOpeOne(String opeOne) {
        this.opeOne = opeOne;
    }

    public int getNumOne() {
        return this.numOne;
    }

    public void setNumOne(int numOne) {
        this.numOne = numOne;
    }

    public String getOpeTwo() {
        return this.opeTwo;
    }

    public void setOpeTwo(String opeTwo) {
        this.opeTwo = opeTwo;
    }

    public int getNumTwo() {
        return this.numTwo;
    }

    public void setNumTwo(int numTwo) {
        this.numTwo = numTwo;
    }

    public Integer getEmployeeCountOne() {
        return this.employeeCountOne;
    }

    public void setEmployeeCountOne(Integer employeeCountOne) {
        this.employeeCountOne = employeeCountOne;
    }

    public Integer getEmployeeCountTwo() {
        return this.employeeCountTwo;
    }

    public void setEmployeeCountTwo(Integer employeeCountTwo) {
        this.employeeCountTwo = employeeCountTwo;
    }
}
