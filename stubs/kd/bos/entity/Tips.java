// Stand-in for the platform's tip shown beside a control: its type, title and content.
package kd.bos.entity;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;

public class Tips implements Serializable {
    private static final long serialVersionUID = 1L;
    private String type;
    private LocaleString title;
    private LocaleString content;
    private String billno;
    private String iconClassName;
    private String place;
    private String triggerType;
    private boolean confirm;
    private boolean showIcon;

    public void setType(String type) {
        this.type = type;
    }

    public void setTitle(LocaleString title) {
        this.title = title;
    }

    public void setContent(LocaleString content) {
        this.content = content;
    }

    public void setBillno(String billno) {
        this.billno = billno;
    }

    public void setIconClassName(String iconClassName) {
        this.iconClassName = iconClassName;
    }

    public void setPlace(String place) {
        this.place = place;
    }

    public void setTriggerType(String triggerType) {
        this.triggerType = triggerType;
    }

    public void setIsConfirm(boolean confirm) {
        this.confirm = confirm;
    }

    public void setShowIcon(boolean showIcon) {
        this.showIcon = showIcon;
    }

    /** Its type, title and content, e.g. "text: Title: the content". */
    @Override
    public String toString() {
        return this.type + ": " + (this.title == null ? "" : this.title + ": ") + this.content
                + (this.billno == null ? "" : " (" + this.billno + ")");
    }
}
