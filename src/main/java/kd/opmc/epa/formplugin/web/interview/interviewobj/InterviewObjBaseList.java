/*
 * Backs the interview-object list. It narrows the assessed-person F7 lookup to one business field,
 * pins four identifying columns so they stay fixed, and styles the list with a white background
 * and grid spacing before data binds. After a refresh it also refreshes the parent view, so a
 * count shown there stays in step with the list.
 */
package kd.opmc.epa.formplugin.web.interview.interviewobj;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.opmc.epa.formplugin.web.utils.BosListUtil;

/**
 * <p>
 * 面谈对象列表业务
 */
public class InterviewObjBaseList extends HRDataBaseList {

    private static final Log LOG = LogFactory.getLog(InterviewObjBaseList.class);
    /**
     * 被考核人
     */
    private static final String PERFFILE_PMDPERSON_NAME = "perffile.pmdperson.name";
    private static final String BUSSINESSFIELD_NUMBER = "105010_S";


    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        // Only the assessed-person name lookup is narrowed. The condition is appended to the
        // event's own filter list, so it is combined with whatever the base class added in super.
        if (PERFFILE_PMDPERSON_NAME.equals(fieldName)) {
            List<QFilter> qFilters = args.getQfilters();
            qFilters.add(new QFilter("bussinessfield.number", "=", BUSSINESSFIELD_NUMBER));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Only the "refresh" key reaches the parent; every other operation leaves the parent view
        // untouched.
        if ("refresh".equals(operateKey)) {
            refreshCount();
        }
    }

    // 刷新面谈对象数量
    private void refreshCount() {
        IFormView parentView = getView().getParentView();
        // With no parent view, for example when the list is opened on its own, nothing is
        // refreshed.
        if(!ObjectUtils.isEmpty(parentView)){
            parentView.invokeOperation("refresh");
            // The parent's refresh is invoked first and then sent through this view, so the
            // parent's update is delivered with this view's response.
            this.getView().sendFormAction(parentView);
        }
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        List<String> fixedColumnList = Arrays.asList("fseq", "employee.headsculpture", "perffile.name","perffile.billno");
        LOG.info("InterObjBaseList.beforeCreateListColumns fixedColumnList : {}", fixedColumnList);
        fixedColumnList.forEach(column -> {
            LOG.info("InterObjBaseList.beforeCreateListColumns  column : {}", column);
            // A column missing from the list layout returns null and is skipped. This lets the
            // list open even when one of these fields is not configured.
            if (args.getListColumn(column) != null) {
                LOG.info("InterObjBaseList.beforeCreateListColumns  args.getListColumn(column) != null : {}",
                        column);

                args.getListColumn(column).setFixed(true);
            }
        });
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        // The base class binds first; the styling calls below then adjust the already-prepared
        // view.
        super.beforeBindData(eventObject);
        // 设置列表背景色
        BosListUtil.setListBgColor(this.getView(), "#ffffff");
        // 设置列表网格间距
        BosListUtil.setGripAndMargin(getView());
    }
}
