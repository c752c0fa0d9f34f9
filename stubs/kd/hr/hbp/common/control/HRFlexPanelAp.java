// Stand-in for the HR layer's flex panel builder: makes a flex panel whose layout settings go into its description.
package kd.hr.hbp.common.control;

import kd.bos.metadata.form.container.FlexPanelAp;

public class HRFlexPanelAp {

    /** Sets the panel's key and layout; build() gives the panel. */
    public static class Builder {

        private final FlexPanelAp panel = new FlexPanelAp();

        public Builder(String key) {
            panel.setKey(key);
        }

        private Builder style(String name, Object value) {
            panel.set(name, value);
            return this;
        }

        public Builder setDirection(String value) {
            return style("direction", value);
        }

        public Builder setAlignItems(String value) {
            return style("alignItems", value);
        }

        public Builder setJustifyContent(String value) {
            return style("justifyContent", value);
        }

        public Builder setWrap(boolean value) {
            return style("wrap", value);
        }

        public Builder setGrow(int value) {
            return style("grow", value);
        }

        public Builder setShrink(int value) {
            return style("shrink", value);
        }

        public Builder setBackColor(String value) {
            return style("backColor", value);
        }

        public Builder setWidth(String value) {
            return style("width", value);
        }

        public Builder setHeight(String value) {
            return style("height", value);
        }

        public Builder setMarginTop(String value) {
            return style("marginTop", value);
        }

        public Builder setMarginBottom(String value) {
            return style("marginBottom", value);
        }

        public Builder setMarginLeft(String value) {
            return style("marginLeft", value);
        }

        public Builder setMarginRight(String value) {
            return style("marginRight", value);
        }

        public FlexPanelAp build() {
            return panel;
        }
    }
}
