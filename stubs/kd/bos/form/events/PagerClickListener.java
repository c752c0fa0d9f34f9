// Stand-in for the platform's listener of pager clicks of an entry.
package kd.bos.form.events;

public interface PagerClickListener {
    void pagerClick(PagerClickEvent evt);
}
