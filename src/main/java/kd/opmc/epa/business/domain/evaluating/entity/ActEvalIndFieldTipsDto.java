/*
 * Hint for an indicator evaluation column, made of a title and an ordered list of name/value rows.
 * The list starts empty and the getter returns it directly, so callers add rows through the
 * getter. The setter replaces the whole list and accepts null.
 */
package kd.opmc.epa.business.domain.evaluating.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * 指标评估列提示：标题及各行提示内容
 */
public class ActEvalIndFieldTipsDto {

    private String title;

    private List<ActEvalIndFieldItemTipsDto> actEvalIndFieldItemTipsList = new ArrayList<>(10);

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<ActEvalIndFieldItemTipsDto> getActEvalIndFieldItemTipsList() {
        return this.actEvalIndFieldItemTipsList;
    }

    public void setActEvalIndFieldItemTipsList(List<ActEvalIndFieldItemTipsDto> actEvalIndFieldItemTipsList) {
        this.actEvalIndFieldItemTipsList = actEvalIndFieldItemTipsList;
    }
}
