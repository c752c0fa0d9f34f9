// Stand-in for the platform's open style of a shown form: how and where it shows.
package kd.bos.form;

import java.util.Map;

public class OpenStyle {
    private ShowType showType = ShowType.Modal;
    private String targetKey;
    private StyleCss inlineStyleCss;
    private FloatingDirection floatingDirection;
    private Map<String, String> custParam;

    public ShowType getShowType() {
        return showType;
    }

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }

    public String getTargetKey() {
        return targetKey;
    }

    public void setTargetKey(String targetKey) {
        this.targetKey = targetKey;
    }

    public void setInlineStyleCss(StyleCss inlineStyleCss) {
        this.inlineStyleCss = inlineStyleCss;
    }

    public void setCustParam(Map<String, String> custParam) {
        this.custParam = custParam;
    }

    public void setFloatingDirection(FloatingDirection floatingDirection) {
        this.floatingDirection = floatingDirection;
    }

    @Override
    public String toString() {
        return showType + (targetKey == null ? "" : " in " + targetKey)
            + (inlineStyleCss == null ? "" : " " + inlineStyleCss)
            + (floatingDirection == null ? "" : " " + floatingDirection);
    }
}
