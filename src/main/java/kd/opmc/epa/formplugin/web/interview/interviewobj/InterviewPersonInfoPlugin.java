/*
 * Fills a read-only personal-information panel for one interview object. It reads the evaluation
 * object id from the parent form's data, then loads that object, its activity and the activity's
 * assess form. It sets the photo, name and employee number, and builds a map from field number to
 * display text: company, organisation, position, service fields, job and entry date. Missing
 * values become "-". The assess form's employee-info configuration then decides which numbered
 * key/value label slots are shown, in entry order. Unused slots up to MAXNUM are hidden. The form
 * must be opened as a child of a form whose data carries "evalobj.id".
 */
package kd.opmc.epa.formplugin.web.interview.interviewobj;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRImageUrlUtil;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.application.service.evaluating.ActEvalObjDetailApplicationService;
import kd.opmc.epa.business.domain.activitymanage.service.PerfEmployeeFiledService;
import kd.opmc.epa.business.domain.assessrule.entityservice.EmpInfoConfigEntityService;
import kd.opmc.epa.business.domain.interview.service.InterviewFormDomainService;

/**
 * 面谈对象基本信息插件
 */
public final class InterviewPersonInfoPlugin extends AbstractFormPlugin {
    private static final Log log = LogFactory.getLog(InterviewPersonInfoPlugin.class);
    /**
     * This is the number of slot panels "ap1" to "ap15". The last loop hides every slot above the
     * configured entry count, up to this limit.
     */
    private static final int MAXNUM = 15;

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        // 作为子页面打开时，设置有权限
        super.preOpenForm(e);
        // Rights are granted only when the form is opened with a parent form id; opened alone, it
        // keeps the normal permission check.
        if (e.getFormShowParameter() != null && e.getFormShowParameter().getParentFormId() != null) {
            e.getFormShowParameter().setHasRight(true);
        }

    }



    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Filling runs after binding, so the controls and the parent's data model are already
        // available.
        this.setPersonInfo();
    }

    /**
     * A label control that cannot be found is skipped without error.
     */
    private void setLabelText(IFormView view, String label, String value) {
        Label number = view.getControl(label);
        if (number != null) {
            number.setText(value);
        }
    }

    public void setPersonInfo() {
        IFormView view = this.getView();
        IFormView parentView = this.getView().getParentView();
         // The parent view is required here; the evaluation object id comes from the parent's data
         // entity, not from this form's own model.
         DynamicObject interObj = parentView.getModel().getDataEntity();
         long objId = interObj.getLong("evalobj.id");
       //根据考核对象ID查询当前考核对象信息
         ActEvalObjManageApplicationService ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE =
                 new ActEvalObjManageApplicationService();
         DynamicObject evalObj =  ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.queryByPkValue(objId);
 	    //获得活动ID
        Long activityId = evalObj.getLong("activity.id");
        //查询活动
        ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
        DynamicObject activityObj = APP_SERVICE.queryActivityById(activityId);
        long assessFormId = activityObj.getLong("assessform.id");
        // The assess form is needed only later, for its "empinfoconf" reference.
        DynamicObject assessformDy = APP_SERVICE.queryExecuteAssessForm(assessFormId);
        //考核对象头像
        Image headSculpture = view.getControl("headsculpture");
        headSculpture.setUrl(HRImageUrlUtil.getImageFullUrl(evalObj.getString("employee.headsculpture")));
        //考核对象
        this.setLabelText(view, "name", evalObj.getString("employee.name"));
        //工号
        this.setLabelText(view, "number", evalObj.getString("employee.empnumber"));

        Map<String, Object> evalFieldConfMap = new HashMap<>(16);
        //公司
        evalFieldConfMap.put("company", evalObj.getString("perffile.company.name"));
        //行政组织
        evalFieldConfMap.put("adminorg", evalObj.getString("perffile.adminorg.name"));
         //职位
        evalFieldConfMap.put("position", evalObj.getString("perffile.position.name"));
        // The map is passed in, so the service can add entries from evalObj before the "-"
        // defaulting below.
        new PerfEmployeeFiledService().setPerfEmployeeFiled(evalObj,evalFieldConfMap);

        Long employeeId = evalObj.getLong("employee.id");
        DynamicObject[] personlens = new InterviewFormDomainService().getPersonlenByEmployeeId(employeeId,
                "comserviceyear, workyear");
        // When no service-length record exists, both years fields show "-".
        if (personlens == null || personlens.length == 0) {
            evalFieldConfMap.put("entservicelen", "-");
            //工作年限
            evalFieldConfMap.put("workyear", "-");
        } else {
            // Only the first returned record is used.
            DynamicObject personlen = personlens[0];
            //司龄
            BigDecimal comserviceyear = personlen.getBigDecimal("comserviceyear");
            if(comserviceyear != null){
                // Trailing zeros are removed without scientific notation: 3.50 becomes "3.5", and
                // 100.00 becomes "100" rather than "1E+2".
                evalFieldConfMap.put("entservicelen",comserviceyear.stripTrailingZeros().toPlainString());
            }else{
                evalFieldConfMap.put("entservicelen","-");
            }
            //工作年限
            BigDecimal workyear = personlen.getBigDecimal("workyear");
            if(workyear != null){
                evalFieldConfMap.put("workyear",workyear.stripTrailingZeros().toPlainString());
            }else{
                evalFieldConfMap.put("workyear","-");
            }
        }
        //职务
        evalFieldConfMap.put("job", evalObj.getString("perffile.job.name"));
        //入职日期
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        Date startdate = evalObj.getDate("perffile.employedate");
        // A date is formatted as year-month-day, for example "2020-03-15"; a missing date shows
        // "-".
        if (startdate != null) {
            evalFieldConfMap.put("entrytime", format.format(startdate));
        } else {
            evalFieldConfMap.put("entrytime", "-");
        }

        //对于没有值的字段填充 -
        for (Map.Entry<String,Object> entry: evalFieldConfMap.entrySet()) {
           Object value = entry.getValue();
            if(value == null){
                evalFieldConfMap.put(entry.getKey(),"-");
            }
        }
        EmpInfoConfigEntityService EMP_INFO_CONFIG_ENTITY_SERVICE  = new EmpInfoConfigEntityService();
        DynamicObject empInfoConfDy = EMP_INFO_CONFIG_ENTITY_SERVICE.queryOne(assessformDy.getLong("empinfoconf"));
        DynamicObjectCollection empInfoConfEntry = empInfoConfDy.getDynamicObjectCollection("entryentity");
        // The split line starts hidden and becomes visible only if some shown slot has a seq above
        // 6.
        view.setVisible(Boolean.FALSE, new String[] {"splitline"});
        for (DynamicObject empInfo: empInfoConfEntry) {
            //获得业务字段
              DynamicObject  field = empInfo.getDynamicObject("areafield");
               if(field !=null ){
                 String fieldKey = field.getString("number");
                  int seq = empInfo.getInt("seq");

                   // Because every map value is now non-null, get returns null only for a field
                   // number the map never received. A slot is hidden when its field is unknown or
                   // its isshow flag is false.
                   if(evalFieldConfMap.get(fieldKey) != null && empInfo.getBoolean("isshow")){
                       // Controls are addressed by entry seq: seq 3 fills "key3" and "value3" and
                       // shows them inside panel "ap3".
                       Label keyLabel = view.getControl("key" + seq);
                       // The label text is the configured field name followed by a full-width
                       // colon.
                       keyLabel.setText(field.getString("name") + "：");

                       Label valueLabel = view.getControl("value" + seq);
                       valueLabel.setText(String.valueOf(evalFieldConfMap.get(fieldKey)));

                       view.setVisible(Boolean.TRUE,new String[]{keyLabel.getKey(),valueLabel.getKey()});

                       // For example, seq 7 being shown makes the split line visible; seq 1 to 6
                       // never does.
                       if(seq > 6){
                           view.setVisible(Boolean.TRUE,new String[]{"splitline"});
                       }
                   }else{
                     view.setVisible(Boolean.FALSE, new String[]{"ap" + seq});
                   }
               }
        }
        // With 10 configuration entries, panels "ap11" to "ap15" are hidden; with 15 or more
        // entries, nothing is hidden here.
        for (int i = empInfoConfEntry.size() + 1;i <= MAXNUM; i++) {
                view.setVisible(Boolean.FALSE, new String[]{"ap" + i});
        }
    }
}
