/*
 * Holds the summary rule settings for a scheme: the summary mode, the rule for abnormal data, the
 * formula and the time-tag entries. getMpformulaForSave derives the formula text from the entries
 * and the mode. It does not read the stored mpformula field.
 */
package kd.opmc.epa.business.domain.scheme.entity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * 汇总规则设置：汇总方式（1 平均，2 按权重）、异常处理规则、公式和各时间标签
 */
public class MpRuleSetVO {

    /** 汇总方式：1 各期平均，2 按各期权重 */
    private int mpmode;

    /** 异常数据处理规则 */
    private int erdealrule;

    /** 汇总公式 */
    private String mpformula;

    /**
     * Time-tag rows in order, each with a tag and an optional weight. Their order sets the order
     * of terms in the derived formula.
     */
    private List<MpRuleSetEntryVO> entryentities = new ArrayList<>(10);

    public int getMpmode() {
        return this.mpmode;
    }

    public void setMpmode(int mpmode) {
        this.mpmode = mpmode;
    }

    public int getErdealrule() {
        return this.erdealrule;
    }

    public void setErdealrule(int erdealrule) {
        this.erdealrule = erdealrule;
    }

    public String getMpformula() {
        return this.mpformula;
    }

    public void setMpformula(String mpformula) {
        this.mpformula = mpformula;
    }

    public List<MpRuleSetEntryVO> getEntryentities() {
        return this.entryentities;
    }

    public void setEntryentities(List<MpRuleSetEntryVO> entryentities) {
        this.entryentities = entryentities;
    }

    /**
     * 按各时间标签生成要保存的公式：平均方式为 (Q1+Q2)/2，权重方式为 Q1*40%+Q2*60%
     */
    public String getMpformulaForSave() {
        // A null entry list is handled like an empty one, so the method does not throw when the
        // list was never set.
        List<MpRuleSetEntryVO> entries = this.entryentities == null ? new ArrayList<>(0) : this.entryentities;
        // With no time tags there is nothing to sum, so the formula is the empty string in either
        // mode.
        if (entries.isEmpty()) {
            return "";
        }
        // Only mode 2 uses weights. For example, Q1 with weight 40.00 gives 4E+1 after
        // stripTrailingZeros, which toPlainString prints as 40, so the term is "Q1*40%". A null
        // weight becomes "*0%".
        if (this.mpmode == 2) {
            return entries.stream().map(entry -> entry.getTimetag() + "*"
                    + (entry.getWeight() == null ? BigDecimal.ZERO : entry.getWeight()).stripTrailingZeros().toPlainString()
                    + "%").collect(Collectors.joining("+"));
        }
        // Every mode other than 2 falls back to the average, dividing by the number of entries:
        // tags Q1 and Q2 give "(Q1+Q2)/2".
        return "(" + entries.stream().map(MpRuleSetEntryVO::getTimetag).collect(Collectors.joining("+")) + ")/"
                + entries.size();
    }
}
