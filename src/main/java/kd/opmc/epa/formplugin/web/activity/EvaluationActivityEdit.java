/*
 * Drives the edit page of an assessment activity: it fills defaults from the show parameters and
 * the bound execution scheme, decides whether the summary-rule panel (flexpanelap4) is shown and
 * required, and keeps the per-language policy guide text in sync with a dynamically built tab
 * control. Most methods check isIndependentMode first; an activity with no bound scheme skips all
 * scheme-based defaults and summary settings. The summary rule being edited lives in the page
 * cache under TEMP_MP_VO as JSON. It is written by initFormula and by the mpruleset dialog
 * callback, and read back when the dialog reopens and on save. Saving with savestart chains
 * several modal forms through closedCallBack: start-up, an optional background task that adds
 * evaluation objects, a result prompt, and finally the process management page.
 */
package kd.opmc.epa.formplugin.web.activity;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Label;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.inte.api.EnabledLang;
import kd.bos.inte.service.InteServiceImpl;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.application.service.scheme.AssessSchemeApplicationService;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activity.enums.ActivityStatusEnum;
import kd.opmc.epa.business.domain.activitymanage.entity.ActObjStatBo;
import kd.opmc.epa.business.domain.mp.entityservice.MpRuleEntityService;
import kd.opmc.epa.business.domain.scheme.entity.MpRuleSetEntryVO;
import kd.opmc.epa.business.domain.scheme.entity.MpRuleSetVO;
import kd.opmc.epa.business.domain.timetag.enums.ActivityTimeStampEnums;
import kd.opmc.epa.business.task.StartUpActivityAddActObjectTask;
import kd.opmc.epa.common.enums.activitymanage.MpGenWayEnum;
import kd.opmc.epa.formplugin.web.utils.ActivityDispatchUtils;
import kd.opmc.epa.formplugin.web.utils.MpRuleUtils;
import kd.opmc.pbs.business.application.service.PerfParamConfigApplicationService;

/**
 * 功能描述：考核活动编辑页
 */
public final class EvaluationActivityEdit extends HRDataBaseEdit implements TabSelectListener {
	/**
	 * 不保存到数据库中的临时字段
	 */
	public static final String TEMP_MP_VO = "tempvo";

	private static Log LOGGER = LogFactory.getLog(EvaluationActivityEdit.class);

	/**
	 * 考核区间页签属性值
	 */
	private static final String TREE_PERIOD = "treeperiod";
	/**
	 * 考核区间日期属性值
	 */
	private static final String TREE_DATE_RANGE_FIELD = "treedaterangefield";
	/**
	 * 考核区间实体
	 */
	private static final String TREE_ENTRY_ENTITY = "treeentryentity";
	/**
	 * 周期类型属性值map
	 */
	private static final Map<Long, String> CYCLE_TYPE_MAP = Collections.unmodifiableMap(new HashMap<Long, String>() {
		{
			put(1363179570613844992L, "Y");
			put(1363179723043240960L, "H");
			put(1363180109330260992L, "Q");
			put(1363180276724933632L, "M");
		}
	});
	/**
	 * 汇总生成方式属性值
	 */
	private static final String MP_GENWAY = "mpgenway";
	/**
	 * 周期类型：年
	 */
	private static final Long CYCLE_YEAR = 1363179570613844992L;

    /**
     * 独立创建模式：无考核方案绑定
     */
    private boolean isIndependentMode() {
        // Independent when the activity has no scheme or the scheme has id 0. The summary methods
        // below return early or hide their panel in that case.
        DynamicObject scheme = getModel().getDataEntity().getDynamicObject("scheme");
        return scheme == null || scheme.getLong("id") == 0;
    }
	
	 @Override
	    public void registerListener(EventObject evt) {
	        super.registerListener(evt);
	        
	        // 注册Tab控件的选择事件
	        final Tab tab = (Tab) this.getView().getControl("policytabap");
	        // The tab control may be missing from the layout, so the listener is only added when
	        // it exists; tabSelected depends on this registration.
	        if (tab != null) {
	            tab.addTabSelectListener(this);
	        }
	    }

	
	@Override
	public void afterCreateNewData(EventObject e) {
    	//参数配置是否开启汇总
    	PerfParamConfigApplicationService perfParamConfigApplicationService = new PerfParamConfigApplicationService();
    	// When the performance-summary parameter is off, a new activity starts with isneedmpgenway
    	// false, so mpRuleFlexVisible does not build a formula for it.
    	if(!perfParamConfigApplicationService.isOpenPerfSum()) {
    		this.getModel().setValue("isneedmpgenway",Boolean.FALSE);
    	}
    	initPerfPolicyEntry();
	}
	
	private void initPerfPolicyEntry(){
		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
		InteServiceImpl intService = new InteServiceImpl();
		// 获取系统启用的多语
		List<EnabledLang> enabledLangList = intService.getEnabledLang();
		// 构造表格值填充器
		TableValueSetter vs = new TableValueSetter();
		vs.addField("locale");
		// Builds one row per enabled language, holding only the language id in locale. Its
		// policyguide text is filled later from the rich text editor through the tabs.
		for (final EnabledLang enabledLang : enabledLangList) {
			// 添加field的值
			vs.addRow(new Object[] { enabledLang.getId() });
		}
		// 批量新增并填充值
		model.batchCreateNewEntryRow("perfpolicyentry", vs);
	}
	/*
	 * (non-Javadoc)
	 * 
	 * @see kd.hr.hbp.formplugin.web.HRDataBaseEdit#afterBindData(java.util.
	 * EventObject)
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// This must run first. It copies year and executescheme from the show parameters, and the
		// form, workflow, period and date-range steps after it read those fields.
		setDefaultValueByCustom();
		// 设置考核表单、审批流程
		setAssessFormAndWorkFlow();
		setTreeEntryEntityDefaultValue();
		updateTreeEntryDateRange();
		hideSaveandStartupButton();
		
		// 绩效参数设置:是否支持汇总，是否跨周期和值校验，是否引入上一周期考核结果
        this.mpRuleFlexVisible();
        
        // The title label is only used when opened from epa_processmanage. Any other caller hides
        // flexpanelap21 instead.
        String source = (String) this.getView().getFormShowParameter().getCustomParam("source");
        if (StringUtils.isNotBlank(source) && source.equals("epa_processmanage")) {
		    this.getView().getPageId();
         	Label activitytitle = (Label) this.getControl("activitytitle");
         	// The label text follows the page status: EDIT gives the modify caption, every other
         	// status gives the view caption.
         	if(OperationStatus.EDIT == this.getView().getFormShowParameter().getStatus()){
         		activitytitle.setText(ResManager.loadKDString("修改基本信息", "EvaluationActivityEdit_0", "opmc-epa-formplugin", new Object[0]));
         	}else{
         		activitytitle.setText(ResManager.loadKDString("查看基本信息", "EvaluationActivityEdit_1", "opmc-epa-formplugin", new Object[0]));
         	}
        } else {
        	this.getView().setVisible(false, new String[]{"flexpanelap21"});
        }
        
        // The flag is set to "true" by the refresh operation in beforeDoOperation. It stops tabs
        // from being added twice and keeps the user's active tab.
        String systemRefresh = (String)this.getView().getPageCache().get("systemRefresh");
        
        
        RichTextEditor richTextEditor = (RichTextEditor) this.getView().getControl("policyeditorap");
        DynamicObjectCollection perfpolicyentry = this.getModel().getEntryEntity("perfpolicyentry");
        
    	// A record bound without policy rows gets one row per enabled language here.
    	if (ObjectUtils.isEmpty(perfpolicyentry)) {
    		this.initPerfPolicyEntry();
    	}
    	Tab tab = (Tab) this.getView().getControl("policytabap");
    	// Each row becomes a TabPageAp keyed by its language id, so tab keys match the locale.id
    	// values that tabSelected and processPolicyData compare against.
    	List<Map<String, Object>> items = Lists.newArrayListWithExpectedSize(perfpolicyentry.size());
    	
    	//动态生成TabPageAp对象并赋值
        for (DynamicObject policy : perfpolicyentry) {
        	TabPageAp tabPageAp = new TabPageAp();
        	String langId = policy.getString("locale.id");
        	tabPageAp.setKey(langId);
        	tabPageAp.setName(new LocaleString(policy.getString("locale.name")));
        	Map<String, Object> tabPageMap = tabPageAp.createControl();
        	tabPageMap.put(langId, tabPageAp);
        	
        	items.add(tabPageMap);
        	// The row whose locale number equals the current UI language has its tab activated, and
        	// kept as old_tab, unless this is a refresh.
        	if(Lang.get().name().equals(policy.getString("locale.number"))) {
        		if(!HRStringUtils.equals("true",systemRefresh)) {
        			//当前语言类型显示
            		tab.activeTab(langId);
            		this.getPageCache().put("old_tab", langId);
        		}
        	}
        	// The shown tab's row (after a refresh, the one the user kept) loads its text into the editor.
        	if(HRStringUtils.equals(langId, this.getPageCache().get("old_tab"))) {
        		richTextEditor.setText(policy.getString("policyguide"));
        	}
        }
        
        if(!HRStringUtils.equals("true",systemRefresh)) {
        	//动态加入到选项卡中
            tab.addControls(items);
        }
       
        // 独立创建模式：考核方案为非必填
        if (!this.isIndependentMode()) {
            // The scheme is made required only for scheme-bound activities; independent ones leave
            // it optional.
            IDataEntityProperty schemeProp = this.getModel().getProperty("scheme");
            if (schemeProp instanceof BasedataProp) {
                ((BasedataProp) schemeProp).setMustInput(true);
            }
        }
           
        // Values set while binding (defaults, formula, date ranges) are cleared from the dirty
        // state, so opening the page alone does not count as an edit.
        this.getModel().setDataChanged(false);
   

	}

	private void mpRuleFlexVisible() {
		// 独立创建模式：无汇总公式设置
		if (this.isIndependentMode()) {
			// Independent activities never show the summary formula panel.
			this.getView().setVisible(false, new String[]{"flexpanelap4"});
			return;
		}

		//参数配置是否开启汇总
    	PerfParamConfigApplicationService perfParamConfigApplicationService = new PerfParamConfigApplicationService();
    	// With summary turned off in the parameters, the panel stays hidden. A formula is still
    	// built if the activity already asks for summary, so saving has a value to send.
    	if(!perfParamConfigApplicationService.isOpenPerfSum()) {
    		Boolean isNeedMpGenWay = (Boolean) this.getModel().getValue("isneedmpgenway");
			if (isNeedMpGenWay) {
				this.initFormula();
			}
			this.getView().setVisible(false, new String[]{"flexpanelap4"});
			return;
		}
		DynamicObject scheme = (DynamicObject) this.getModel().getDataEntity().getDynamicObject(
				"scheme");
		//是否为跨周期且引入上一结果
		if(scheme.getDynamicObject("mpsoptimetag") != null) {
			DynamicObject excutescheme = (DynamicObject) this.getModel().getDataEntity().getDynamicObject(
					"executescheme");
			// Example: if the execute scheme's timetag id is 5 and the scheme's mpsoptimetag id is
			// 5, the panel is shown; if it is 7, the panel is hidden but required flags are still
			// recalculated.
			boolean showMpruleFlex = excutescheme.getDynamicObject("timetag").getLong("id") == scheme.getDynamicObject("mpsoptimetag").getLong("ID");
			if (showMpruleFlex) {
				this.setMpRuleDefaultValue();
			}
			this.setMustInputValue();
			this.getView().setVisible(showMpruleFlex, new String[]{"flexpanelap4"});
		} else {
			//是否为最后一个周期
		DynamicObject cycleType = (DynamicObject) scheme.getDynamicObject("cycletype");
		String tagName = (String) this.getModel().getDataEntity().getDynamicObject(
				"executescheme").getDynamicObject("timetag").getString("name");
		// The enum gives the tag of the last period for this cycle type. The panel can only show
		// when the execute scheme's time tag name matches it, ignoring case. A null enum keeps it
		// hidden.
		ActivityTimeStampEnums timeStampEnums = ActivityTimeStampEnums.getEndTimeStampByType(cycleType.getLong("id"));
		boolean showMpruleFlex = false;
		if (timeStampEnums != null) {
			showMpruleFlex = HRStringUtils.equalsIgnoreCase(tagName, timeStampEnums.getTag());
		}
		// A missing or empty mpgenway defaults to 1 before setMustInputValue reads it, so the
		// parse there does not see an empty value.
		if(this.getModel().getValue(MP_GENWAY) == null || ("").equals(this.getModel().getValue(MP_GENWAY))) {
			this.getModel().setValue(MP_GENWAY, Integer.valueOf("1"));
			this.getView().updateView(MP_GENWAY);
		}
		
		this.setMustInputValue();
		// A year cycle without isperiodassess always hides the panel. Year with isperiodassess, or
		// any other cycle, shows it only on the last period, through setMpRuleDefaultValue and
		// then setMpRuleVisible.
		if((CYCLE_YEAR.longValue() == cycleType.getLong("id") && scheme.getBoolean("isperiodassess"))|| CYCLE_YEAR.longValue() != cycleType.getLong("id")) {
			//不隐藏,设置默认值
			if(showMpruleFlex) {
			  this.setMpRuleDefaultValue();
			}
			else {
				this.getView().setVisible(false, new String[]{"flexpanelap4"});
			}
		}
		else {
			this.getView().setVisible(false, new String[]{"flexpanelap4"});
		  }
		}
	}
	/**
	 * 设置表格值、创建行
	 */
	private void setTreeEntryEntityDefaultValue() {
		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
		// The entry is given its two fields between beginInit and endInit. The view of the entry
		// is refreshed afterwards so the client shows the result.
		model.beginInit();
		// 构造表格值填充器
		TableValueSetter valueSetter = new TableValueSetter();
		// 添加field
		valueSetter.addField(TREE_PERIOD);
		valueSetter.addField(TREE_DATE_RANGE_FIELD);
		//添加行
		model.batchCreateNewEntryRow(TREE_ENTRY_ENTITY, valueSetter);
		model.endInit();
		this.getView().updateView(TREE_ENTRY_ENTITY);
	}

	/**
	 * 设置自定义参数的值
	 */
	private void setDefaultValueByCustom() {
		// 获取考核活动创建年份
		setYearAndExecuteScheme();
		BaseShowParameter parameter = (BaseShowParameter) this.getView().getFormShowParameter();
		BillOperationStatus billStatus = parameter.getBillStatus();
		// Name, number, period and process-permission defaults are only filled on ADDNEW. Opening
		// an existing activity keeps its stored values.
		if (BillOperationStatus.ADDNEW.equals(billStatus)) {
			Date yearDateTime = this.getModel().getDataEntity().getDate("year");
			int yearInt = HRDateTimeUtils.getYear(yearDateTime);
			setPeriodNameAndPeriod(yearInt);
			setNameAndNumber(yearInt);
			setPassNodeSettingValue();
		} else {
			// 若活动状态为完成状态，考核区间日期不可编辑
			String activityStatus = this.getModel().getDataEntity().getString("activitystatus");
			// A completed activity keeps its period dates fixed; other statuses leave
			// daterangefield as the form defines it.
			if (ActivityStatusEnum.COMPLETED.getValue().equals(activityStatus)) {
				this.getView().setEnable(Boolean.FALSE, new String[]{"daterangefield"});
			}
		}
	}

	/**
	 * 设置默认的流程节点配置
	 */
	private void setPassNodeSettingValue() {
		DynamicObject executeSchemeDy = (DynamicObject) this.getModel().getDataEntity().getDynamicObject("executescheme");
		// Picks the permission setting of this execution scheme whose iscurrentversion is "0".
		// Sorting by createtime descending makes datas[0] the newest; with no match the field
		// stays empty.
		QFilter filter = new QFilter("iscurrentversion", "=", "0");
		filter.and(new QFilter("excutescheme", "=", executeSchemeDy.getLong("id")));
		DynamicObject[] datas = BusinessDataServiceHelper.load("epa_processpermsetting", "id", new QFilter[]{filter}, "createtime desc");
		if (datas.length > 0) {
			this.getModel().setValue("processpermsetting", datas[0].getPkValue());
		}
	}

	/**
	 * 设置考核活动名称及编码
	 */
	private void setNameAndNumber(int yearInt) {
		DynamicObject executeSchemeDy = (DynamicObject) this.getModel().getDataEntity().getDynamicObject("executescheme");
		// 设置考核活动名称
		String activityName = String.format(ResManager.loadKDString("%1$s%2$s%3$s考核活动", "EvaluationActivityEdit_2", "opmc-epa-formplugin", new Object[0]), String.valueOf(yearInt), executeSchemeDy.getString("timetag.name"), executeSchemeDy.getString("assessscope.name"));
		this.getModel().setValue("name", activityName);
		// 生成考核活动编码
		String number = CodeRuleServiceHelper.getNumber("epa_activity", this.getModel().getDataEntity(), null);
		if (!HRStringUtils.isEmpty(number)) {
			this.getModel().setValue("number", number);
			this.getView().setEnable(Boolean.FALSE, new String[]{"number"});
		}
	}

	/**
	 * 设置考核周期名称及编码
	 * 
	 * @param yearInt
	 *            年份
	 */
	private void setPeriodNameAndPeriod(int yearInt) {
		long timeTagId = this.getModel().getDataEntity().getLong("executescheme.timetag.id");
		AssessActivityApplicationService assessActivityApplicationService = new AssessActivityApplicationService();
		DynamicObject timeTag = assessActivityApplicationService.queryTimmTag(timeTagId);
		// period is the year followed directly by the time tag name, e.g. year N and tag name T
		// give "NT". updateTreeEntryDateRange matches tree rows and saved activities on this exact
		// string.
		String period = yearInt + timeTag.getString("name");
		String periodName = getPeriodName(timeTag, yearInt);
		this.getModel().setValue("period", period);
		this.getModel().setValue("periodname", periodName);
	}

	/**
	 * 设置创建年份及执行方案
	 */
	private void setYearAndExecuteScheme() {
		// A supplied year is locked on the form; without it the model's own default year is used.
		Object year = this.getView().getFormShowParameter().getCustomParam("year");
		Object executeScheme = this.getView().getFormShowParameter().getCustomParam("executescheme");
		if (!Objects.isNull(year)) {
			this.getModel().setValue("year", year);
			this.getView().setEnable(Boolean.FALSE, new String[]{"year"});
		}
		if (!Objects.isNull(executeScheme)) {
			this.getModel().setValue("executescheme", executeScheme);
			// The scheme comes from the chosen execution scheme. org and adminorg are copied only
			// when that scheme is real, since an independent scheme carries no organisation.
			this.getModel().setValue("scheme", this.getModel().getDataEntity().getLong("executescheme.scheme.id"));
			// 独立创建模式：考核方案无组织
			DynamicObject scheme = (DynamicObject) this.getModel().getDataEntity().getDynamicObject("scheme");
			if (scheme != null && scheme.getLong("id") != 0) {
				this.getModel().setValue("org", scheme.getLong("org.id"));
				this.getModel().setValue("adminorg", scheme.getLong("adminorg.id"));
			}
			this.getView().setEnable(Boolean.FALSE, new String[]{"executescheme"});
		}
	}

	/**
	 * 根据时间标签获取考核区间
	 * 
	 * @param timeTag
	 *            时间标签
	 * @param yearInt
	 *            年
	 * @return 考核区间
	 */
	private String getPeriodName(DynamicObject timeTag, int yearInt) {
		DynamicObject cycleType = (DynamicObject) timeTag.getDynamicObject("cycletype");
		String periodName = ResManager.loadKDString("%1$s年", "EvaluationActivityEdit_3", "opmc-epa-formplugin",
				new Object[] { Integer.valueOf(yearInt) });
		// For tag number 101010_S the plain year label is returned. 102010_S and 102020_S wrap it
		// in the first-half and second-half resource strings; any other tag appends its name
		// without the first character, plus the cycle type name.
		if (!HRStringUtils.equals(timeTag.getString("number"), "101010_S")) {
			if (HRStringUtils.equals(timeTag.getString("number"), "102010_S")) {
				periodName = ResManager.loadKDString("%1$s上半年", "EvaluationActivityEdit_4", "opmc-epa-formplugin",
						new Object[] { periodName });
			} else if (HRStringUtils.equals(timeTag.getString("number"), "102020_S")) {
				periodName = ResManager.loadKDString("%1$s下半年", "EvaluationActivityEdit_5", "opmc-epa-formplugin",
						new Object[] { periodName });
			} else {
				// Example: base label L, tag name "XAB" and cycle type name "C" give L + "AB" +
				// "C".
				periodName = periodName + timeTag.getString("name").substring(1) + cycleType.getString("name");
			}
		}
		return periodName;
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String name = e.getProperty().getName();
		// 如果执行方案的值有变化，重新设置考核表单和工作流
		switch (name) {
		case "":
		case "executescheme":
			// A new execution scheme can bring a different assessment form and workflow;
			// setAssessFormAndWorkFlow only fills fields that are still empty.
			this.setAssessFormAndWorkFlow();
			break;
		case "periodstartdate":
		case "periodenddate":
			// Changing either date rewrites the date range shown on the tree row of the current
			// period.
			this.updateTreeEntryDateRange();
			break;
		case "isneedmpgenway":
		case "mpgenway":
			// A non-empty new value recomputes the panel visibility and the required flags. An
			// empty one has the change's old value written into mpgenway.
			if (e.getChangeSet()[0].getNewValue() != null
					&& !("").equals(e.getChangeSet()[0].getNewValue())) {
				this.setMpRuleVisible();
			} else {
				this.getModel().setValue("mpgenway", e.getChangeSet()[0].getOldValue());
			}
		default:
			break;
		}

	}

	/**
	 * 更新考核区间日期
	 */
	private void updateTreeEntryDateRange() {
		// Tree rows are matched to this activity through the period string built in
		// setPeriodNameAndPeriod.
		String period = this.getModel().getDataEntity().getString("period");
		DynamicObjectCollection treePeriodDynObjColl = this.getModel().getDataEntity(true).getDynamicObjectCollection(TREE_ENTRY_ENTITY);
		boolean updateTreeEntryFlag = false;
		// 独立创建模式：只按当前活动的日期更新
        if (this.isIndependentMode()) {
        	// In independent mode only the row of this activity's own period is written:
        	// "start~end" when both dates exist, otherwise the single date that is set. Example:
        	// the two dates formatted yyyy-MM-dd joined by "~".
        	for (DynamicObject treePeriodDynObj : treePeriodDynObjColl) {
				String treePeriod = treePeriodDynObj.getString(TREE_PERIOD);
				if (treePeriod.equals(period)) {
					Date startDate = (Date) this.getModel().getDataEntity().getDate("periodstartdate");
					Date endDate = (Date) this.getModel().getDataEntity().getDate("periodenddate");
					if (startDate != null && endDate != null) {
						treePeriodDynObj.set(TREE_DATE_RANGE_FIELD, HRDateTimeUtils.format(startDate, "yyyy-MM-dd") + "~" + HRDateTimeUtils.format(endDate, "yyyy-MM-dd"));
						updateTreeEntryFlag = true;
					} else if (startDate != null) {
						treePeriodDynObj.set(TREE_DATE_RANGE_FIELD, HRDateTimeUtils.format(startDate, "yyyy-MM-dd"));
						updateTreeEntryFlag = true;
					} else if (endDate != null) {
						treePeriodDynObj.set(TREE_DATE_RANGE_FIELD, HRDateTimeUtils.format(endDate, "yyyy-MM-dd"));
						updateTreeEntryFlag = true;
					}
				}
			}
			if (updateTreeEntryFlag) {
				this.getView().updateView(TREE_ENTRY_ENTITY);
			}
			return;
		}
		
		// 更新考核方案下当前考核范围所有的考核活动
		// 考核方案id
		long schemeId = this.getModel().getDataEntity().getLong("scheme.id");
		// 考核范围id
		long assessScopeId = this.getModel().getDataEntity().getLong("executescheme.assessscope.id");
		
		AssessActivityApplicationService assessActivityApplicationService = new AssessActivityApplicationService();
		
		// Loads the other activities of the same scheme and assessment scope so their saved date
		// ranges can also be shown in the tree.
		DynamicObject[] createdActivityArrByScheme = assessActivityApplicationService.queryActivityArrBySchemeId(schemeId, assessScopeId);
		
		// Keyed by period. When two activities share a period the later one in the array wins,
		// because the merge function keeps v2.
		Map<String, DynamicObject> periodActivityDynObjMap = Arrays.stream(createdActivityArrByScheme).collect(Collectors.toMap(activityDynObj -> activityDynObj.getString("period"), activityDynObj -> activityDynObj, (v1,v2)->v2));
		
		for (DynamicObject treePeriodDynObj : treePeriodDynObjColl) {
			String treePeriod = treePeriodDynObj.getString(TREE_PERIOD);
			// The current period's row is first filled from the dates on the form, using the same
			// three cases as independent mode.
			if (treePeriod.equals(period)) {
				Date startDate = (Date) this.getModel().getDataEntity().getDate("periodstartdate");
				Date endDate = (Date) this.getModel().getDataEntity().getDate("periodenddate");
				if (startDate != null && endDate == null) {
					String formatStartDate = HRDateTimeUtils.format(startDate, "yyyy-MM-dd");
					treePeriodDynObj.set(TREE_DATE_RANGE_FIELD, formatStartDate);
				}
				if (endDate != null && startDate == null) {
					String formatEndDate = HRDateTimeUtils.format(endDate, "yyyy-MM-dd");
					treePeriodDynObj.set(TREE_DATE_RANGE_FIELD, formatEndDate);
				}
				if (startDate != null && endDate != null) {
					String formatStartDate = HRDateTimeUtils.format(startDate, "yyyy-MM-dd");
					String formatEndDate = HRDateTimeUtils.format(endDate, "yyyy-MM-dd");
					treePeriodDynObj.set(TREE_DATE_RANGE_FIELD, formatStartDate + "~" + formatEndDate);
				}
				updateTreeEntryFlag = true;
			}
			
			DynamicObject activityDynObj = periodActivityDynObjMap.get(treePeriod);
			
			// A saved activity for the row's period that has both dates overwrites the row, the
			// current period's row included. So the stored range replaces the form dates whenever
			// a saved activity for this period has both.
			if (activityDynObj != null && activityDynObj.getDate("periodstartdate") != null && activityDynObj.getDate("periodenddate") != null) {
				String formatStartDate = HRDateTimeUtils.format(activityDynObj.getDate("periodstartdate"), "yyyy-MM-dd");
				String formatEndDate = HRDateTimeUtils.format(activityDynObj.getDate("periodenddate"), "yyyy-MM-dd");
				treePeriodDynObj.set(TREE_DATE_RANGE_FIELD, formatStartDate + "~" + formatEndDate);
				updateTreeEntryFlag = true;
			}
		}
		// The view is only refreshed when at least one row was written.
		if (updateTreeEntryFlag) {
			this.getView().updateView(TREE_ENTRY_ENTITY);
		}
	}

	/**
	 * 根据执行方案或已选考核活动设置考核表单和工作流
	 */
	private void setAssessFormAndWorkFlow() {
		// 独立创建模式：无考核表单、审批流程默认值
		if (this.isIndependentMode()) {
			return;
		}

		// Without an activity parameter, defaults come from the execution scheme. With one, they
		// are copied from that activity, loaded by id.
		Object activity = this.getView().getFormShowParameter().getCustomParam("activity");
		if (activity == null) {
			// Each field is filled only when empty, so a form or workflow already chosen on the
			// page is kept.
			if (this.getModel().getDataEntity().getDynamicObject("assessform") == null) {
				DynamicObject assessFormDynObj = (DynamicObject) this.getModel().getDataEntity().getDynamicObject("executescheme.assessform");
				this.getModel().setValue("assessform", assessFormDynObj);
			}
			if (this.getModel().getDataEntity().getDynamicObject("perfworkflow") == null) {
				DynamicObject perfWorkFlowDynObj = (DynamicObject)
						this.getModel().getDataEntity().getDynamicObject("executescheme.perfworkflow");
				this.getModel().setValue("perfworkflow", perfWorkFlowDynObj);
			}
		} else {
			AssessActivityApplicationService assessActivityApplicationService = new AssessActivityApplicationService();
			DynamicObject activityDyn = assessActivityApplicationService.queryOne(activity);

			if (this.getModel().getDataEntity().getDynamicObject("assessform") == null) {
				DynamicObject assessFormDynObj = activityDyn.getDynamicObject("assessform");
				this.getModel().setValue("assessform", assessFormDynObj);
			}
			if (this.getModel().getDataEntity().getDynamicObject("perfworkflow") == null) {
				DynamicObject perfWorkFlowDynObj = activityDyn.getDynamicObject("perfworkflow");
				this.getModel().setValue("perfworkflow", perfWorkFlowDynObj);
			}

		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate source = (FormOperate) args.getSource();
		String operateKey = source.getOperateKey();
		// Runs before every operation so the required flag on mpruleformula matches the current
		// mpgenway and isneedmpgenway before any validation.
		this.setMustInputValue();
		if ("mpruleset".equals(operateKey)) {
			// mpruleset is cancelled as an operation; it only opens the rule dialog, and the
			// dialog's result returns through closedCallBack under the same action id.
			args.setCancel(true);
			// 独立创建模式：不能设置汇总规则
			if (this.isIndependentMode()) {
				this.getView().showTipNotification(ResManager.loadKDString("独立创建的活动不支持汇总规则设置。",  "EvaluationActivityEdit_21", "opmc-epa-formplugin", new Object[0]));
				return;
			}
			FormShowParameter formShowParameter = new FormShowParameter();

			formShowParameter.setFormId("epa_mpruleset");
			formShowParameter.setHasRight(true);
			formShowParameter.setCloseCallBack(new CloseCallBack(this, "mpruleset"));
			// This dereferences the scheme, which is why independent activities return before it.
			formShowParameter.setCustomParam("scheme", this.getModel().getDataEntity().getDynamicObject("scheme").getLong("id"));
			formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
			// An edited rule already in the page cache is passed as is. Otherwise a rule stored on
			// the activity is converted to a VO. If neither exists, the dialog gets no TEMP_MP_VO
			// parameter.
			if(StringUtils.isEmpty(this.getView().getPageCache().get(TEMP_MP_VO))) {
				//汇总规则不为空，首先获取公式参数
				  if(this.getModel().getValue("mprule") != null) {
					  MpRuleSetVO mpRuleSetVO = new MpRuleSetVO();
				  List<MpRuleSetEntryVO> entryentities = new ArrayList<>(10);
				  MpRuleUtils.buildVoByMpRule((DynamicObject)this.getModel().getValue("mprule"),mpRuleSetVO,entryentities);
					formShowParameter.setCustomParam(TEMP_MP_VO, JSON.toJSON(mpRuleSetVO));
				}
			}else {
				formShowParameter.setCustomParam(TEMP_MP_VO, this.getView().getPageCache().get(TEMP_MP_VO));
			}
			
			this.getView().showForm(formShowParameter);
		}

		if ("savestart".equals(operateKey)
				|| "save".equals(operateKey)) {
			// 若选择了考核活动，检查该考核活动是否存在
			if (this.getView().getFormShowParameter().getCustomParam("activity") != null) {
				// The custom parameter is cast to Long; the save is cancelled with an error when
				// that activity no longer exists.
				Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
				AssessActivityEntityService assessActivityEntityService = new AssessActivityEntityService();
				if (!assessActivityEntityService.isExists(activityId)) {
					String errorNotification = String.format(ResManager.loadKDString("考核活动不存在，请退出重新选择。", "EvaluationActivityEdit_20", "opmc-epa-formplugin", new Object[0]))	;
					this.getView().showErrorNotification(errorNotification);
					args.setCancel(true);
					return;
				}
			}
			//根据汇总生成方式设置是否生成下一周期汇总项。
			lastPeriodAndSetValue();

			// lastPeriodAndSetValue runs first, so the flags it rewrites are the ones tested
			// below.
			MpRuleSetVO mpRuleSetVO = this.getMpRuleSetVO();
			// The activity id is passed to the operation as a string variable, and as an empty
			// string when the page was not opened from an activity.
			source.getOption().setVariableValue("activity", this.getView().getFormShowParameter().getCustomParam("activity") == null ? "" : this.getView().getFormShowParameter().getCustomParam("activity") + "");
			// The rule VO is sent only when summary is needed and mpgenway equals the
			// multi-cycle-sum code. In every other case mprule on the activity is cleared.
			if((Boolean)this.getModel().getValue("isneedmpgenway") && HRStringUtils.equals((String)this.getModel().getValue(MP_GENWAY), MpGenWayEnum.MULTI_CYCLE_SUM.getCode())) {
				source.getOption().setVariableValue("mpRuleSetVO", JSON.toJSONString(mpRuleSetVO));
			}else {
				this.getModel().setValue("mprule", null);
			}
			
			// The editor only holds the visible language's text, so it is copied into the entry
			// before the data is saved.
			processPolicyData();
		}
		if("refresh".equals(operateKey)) {
			// Marks the page so the afterBindData that follows the refresh does not add the policy
			// tabs again or change the active tab.
			this.getView().getPageCache().put("systemRefresh", "true");
		}
	}
	
	//获取tab中的绩效详解
	private void processPolicyData() {
		// Takes the current tab's key, the policy rows and the editor's text, which belongs to the
		// tab now shown.
		Tab policyTab = (Tab) this.getControl("policytabap");
		String currentTab = policyTab.getCurrentTab();
		DynamicObjectCollection perfpolicyentry = this.getModel().getEntryEntity("perfpolicyentry");
		RichTextEditor richTextEditor = (RichTextEditor) this.getView().getControl("policyeditorap");
		String oldText = richTextEditor.getText();
    	for (int i = 0; i < perfpolicyentry.size(); i++) {
    		if(HRStringUtils.equals(currentTab, perfpolicyentry.get(i).getString("locale.id"))) {
    			// Text goes to the row whose locale id equals the current tab key, the same key
    			// used when the tabs were built.
    			this.getModel().setValue("policyguide", oldText, i);
    		}
    		// Rows still empty get a single space, so no language row is saved with an empty
    		// guide.
    		if (HRStringUtils.isEmpty(perfpolicyentry.get(i).getString("policyguide"))) {
				this.getModel().setValue("policyguide", " ", i);
			}
    	}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String operateKey = args.getOperateKey();
		OperationResult operationResult = args.getOperationResult();
		// After a successful savestart the default message is suppressed and the start-up dialog
		// opens. Its result returns to closedCallBack as "epa_activity".
		if ("savestart".equals(operateKey) && operationResult.isSuccess()) {
			operationResult.setShowMessage(Boolean.FALSE);
			FormShowParameter showParameter = new FormShowParameter();
			showParameter.setFormId("epa_activitystartup");
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			showParameter.setCustomParam("activity_id", this.getView().getModel().getDataEntity().getLong("id"));
			showParameter.setCloseCallBack(new CloseCallBack(this, "epa_activity"));
			this.getView().showForm(showParameter);
		} else if ("startupactivity".equals(operateKey) && operationResult.isSuccess()) {
			operationResult.setShowMessage(false);
		}else if("refresh".equals(operateKey)) {
			// After any refresh, savestart is hidden.
			this.getView().setVisible(Boolean.FALSE, "buttonsavestart");
		}
	}

	private void lastPeriodAndSetValue() {
		// 独立创建模式：无汇总默认值
		if (this.isIndependentMode()) {
			// Independent activities save with summary off, no next-period summary item and a
			// blank category.
			this.getModel().setValue("isneedmpgenway", Boolean.FALSE);
			this.getModel().setValue("isgenextmpsop", Boolean.FALSE);
			this.getModel().setValue("mpsopcategory", " ");
			return;
		}

		long schemeId = this.getModel().getDataEntity().getLong("scheme.id");
		AssessSchemeApplicationService assessSchemeApplicationService = new AssessSchemeApplicationService();
		// The scheme is re-read by id with only the fields the branches below test.
		DynamicObject schemeDyn = assessSchemeApplicationService.queryOne("isperiodassess,cycleType,mpsoptimetag,mprule,isgenextmpsop,mpgenway,isneedmpgenway,mpsopcategory", schemeId);
		DynamicObject cycleType = (DynamicObject) schemeDyn.getDynamicObject("cycletype");
		//参与汇总
		if(this.getModel().getDataEntity().getBoolean("isneedmpgenway")) {
			//按周期
			if(CYCLE_YEAR.longValue() == cycleType.getLong("id") && !schemeDyn.getBoolean("isperiodassess")) {
				// A year cycle without isperiodassess cannot take part in summary, so the user's
				// choice is turned off.
				this.getModel().setValue("isneedmpgenway", Boolean.FALSE);
			}
			else if(CYCLE_YEAR.longValue() == cycleType.getLong("id") && schemeDyn.getBoolean("isperiodassess")){	
				// 年周期的最后周期的考核结果  汇总项目产生年度评估结果
				this.getModel().setValue("mpsopcategory", "Y");
				// Year cycle with isperiodassess: category "Y" and no next-period summary item.
				this.getModel().setValue("isgenextmpsop", false);
			} 
			else {
				//跨周期：生成下一周期汇总项
				this.getModel().setValue("isgenextmpsop", true);
				this.getModel().setValue("mpsopcategory", "Y");	
			}
		} else {
			// 不参与汇总默认  不引入
			this.getModel().setValue("isgenextmpsop", false);
			// Not taking part in summary: no next-period item and a blank category.
			this.getModel().setValue("mpsopcategory", " ");	
		}
	}

	/**
	 * 获取汇总公式
	 * @return 汇总规则设置对象，无则为null
	 */
	private MpRuleSetVO getMpRuleSetVO() {
		MpRuleSetVO mpRuleSetVO = null;
		// An edited rule in the page cache has priority over anything stored on the scheme.
		if (!StringUtils.isEmpty(this.getView().getPageCache().get(TEMP_MP_VO))) {
			mpRuleSetVO = JSON.parseObject(this.getView().getPageCache()
					.get(TEMP_MP_VO), MpRuleSetVO.class);
		}

		// 独立创建模式：无考核方案,无汇总规则
		if (this.isIndependentMode()) {
			// Independent activities return only the cached rule, or null.
			return mpRuleSetVO;
		}

		DynamicObject mpRuleDyn = (DynamicObject) this.getModel().getDataEntity().getDynamicObject(
				"scheme").getDynamicObject("mprule");
		// With nothing cached, the scheme's rule is loaded by id and converted. When neither
		// source exists the result stays null.
		if (mpRuleSetVO == null && mpRuleDyn != null) {
			mpRuleSetVO = new MpRuleSetVO();
			List<MpRuleSetEntryVO> entryentities = new ArrayList<>(10);
			mpRuleSetVO.setEntryentities(entryentities);

			Long mpRuleId = mpRuleDyn.getLong("id");
			MpRuleEntityService mpRuleEntityService = new MpRuleEntityService();
			// 根据方案上的汇总规则id获取到汇总规则对象
			DynamicObject mpRule = mpRuleEntityService.queryOne(mpRuleId);

			// 构建vo对象
			 MpRuleUtils.buildVoByMpRule(mpRule, mpRuleSetVO, entryentities);
		}
		return mpRuleSetVO;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		long actId = this.getView().getModel().getDataEntity().getLong("id");
		String actName = this.getView().getModel().getDataEntity().getString("name");
		Map<String, Object> resultMap;
		switch (actionId) {
		// The start-up dialog returns a map. A null map means it was closed without confirming, so
		// nothing else happens.
		case "epa_activity": // 启动活动时保存所带的回调
			Map<String, Object> result = (Map<String, Object>) closedCallBackEvent.getReturnData();
			if (result == null) {
				return;
			}
			Long activityId = (Long) result.get("activityId");
			// The startupactivity operation is invoked first. A data value of "1" then starts the
			// background task that adds evaluation objects; any other value refreshes and goes
			// straight to the result prompt.
			this.getView().invokeOperation("startupactivity");
			if (HRStringUtils.equals((String) result.get("data"), "1")) {
				this.startUpAddEvaluationObjects(activityId);
			}else {
				this.getView().invokeOperation("refresh");
				FormShowParameter showParameter = new FormShowParameter();
				showParameter.setFormId("epa_activitysaveandstart");
				showParameter.getCustomParams().put("activityId", actId);
				showParameter.getCustomParams().put("activityName", actName);
				showParameter.getOpenStyle().setShowType(ShowType.Modal);
				showParameter.setCaption(ResManager.loadKDString("业务提示", "EvaluationActivityEdit_11", "opmc-epa-formplugin", new Object[0]));
				showParameter.setHasRight(true);
				showParameter.setCloseCallBack(new CloseCallBack(this, "epa_activitysaveandstart"));
				showParameter.getCustomParams().put("source",this.getView().getFormShowParameter().getCustomParam("source"));
				this.getView().showForm(showParameter);
			}
			break;

		case "auto_add_evaluation_objects":
			// Reached when the dispatched task finishes, because startUpAddEvaluationObjects
			// registers this action id.
			resultMap = (Map<String, Object>) closedCallBackEvent.getReturnData();
			if (resultMap == null) {
				return;
			}
			List<Long> activityIds = new ArrayList<>(10);
			activityIds.add(actId);
			ActEvalObjManageApplicationService actEvalObjManageService = new ActEvalObjManageApplicationService();
			// Counts evaluation objects for this one activity. With no statistics the prompt
			// reports 0 added.
			Map<Long, ActObjStatBo> map = actEvalObjManageService.countActObjStatusByActivityIds(activityIds);
			ActObjStatBo actObjStatBo = map.get(actId);
			String title = null;
			if (actObjStatBo != null) {
				title = ResManager.loadKDString("添加成功数量：{0}。", "EvaluationActivityEdit_12", "opmc-epa-formplugin", 
						new Object[] {actObjStatBo.getJoined()});
			}else {
				title = ResManager.loadKDString("添加成功数量：{0}。", "EvaluationActivityEdit_12", "opmc-epa-formplugin", 
						new Object[] {0});
			}
			this.getView().invokeOperation("refresh");
			FormShowParameter showParameter = new FormShowParameter();
			showParameter.setFormId("epa_activitysaveandstart");
			showParameter.getCustomParams().put("title", title);
			showParameter.getCustomParams().put("activityId", actId);
			showParameter.getCustomParams().put("activityName", actName);
			showParameter.getCustomParams().put("source",this.getView().getFormShowParameter().getCustomParam("source"));
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			showParameter.setCaption(ResManager.loadKDString("业务提示", "EvaluationActivityEdit_11", "opmc-epa-formplugin", new Object[0]));
			showParameter.setHasRight(true);
			showParameter.setCloseCallBack(new CloseCallBack(this, "epa_activitysaveandstart"));
			this.getView().showForm(showParameter);
			break;
		case "epa_activitysaveandstart":
			Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
			if (HRObjectUtils.isEmpty(returnData)) {
				return;
			}
			Long activityIdNew = (Long) returnData.get("activityId");
			String activityName = (String) returnData.get("activityName");
			BaseShowParameter process = new BaseShowParameter();
			process.setFormId("epa_processmanage");
			process.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			process.setStatus(OperationStatus.VIEW);
			process.setPkId(activityIdNew);
			// The page id joins the parent page id, the app id and the activity id, so it is the
			// same every time for the same activity.
			process.setPageId(this.getView().getParentView().getPageId() + this.getView().getFormShowParameter().getAppId() + activityIdNew);
			String caption = String.format(ResManager.loadKDString("执行过程管理-%s", "EvaluationActivityEdit_13", "opmc-epa-formplugin", new Object[0]) , activityName);
			process.setCaption(caption);
			this.getView().showForm(process);
			// This edit page closes once the process management page has been requested.
			this.getView().close();
			break;
		case "mpruleset": 
			// The dialog's rule replaces the shown formula and is cached as JSON, so reopening the
			// dialog, initFormula and save all use the edited version.
			MpRuleSetVO returndata= (MpRuleSetVO) closedCallBackEvent.getReturnData();
            if(returndata!= null) {
            	this.getModel().setValue("mpruleformula",  returndata.getMpformula());
            	this.getView().updateView("mpruleformula");
            	this.getView().getPageCache().put(TEMP_MP_VO, JSON.toJSONString(returndata));
            }
		}
	}

	/**
	 * 启动活动时添加考核对象
	 * 
	 * @param activityId 考核活动id
	 */
	private void startUpAddEvaluationObjects(Long activityId) {
		Map<String, Object> params = new HashMap<>(16);
		params.put("activity_id", activityId);
		try {
			// The task runs through ActivityDispatchUtils, and completion reports back as
			// "auto_add_evaluation_objects". Any exception during dispatch is rethrown as a
			// KDBizException with a system error code.
			ActivityDispatchUtils.dispatch(this, params, StartUpActivityAddActObjectTask.class.getName(),ResManager.loadKDString("启动活动", "EvaluationActivityEdit_14", "opmc-epa-formplugin", new Object[0]), true, "auto_add_evaluation_objects");
		} catch (Exception e) {
			throw new KDBizException(e, BosErrorCode.systemError, new Object[0]);
		}
	}

	/**
	 * 若考核活动状态不为“待执行”，隐藏保存并启动按钮
	 */
	private void hideSaveandStartupButton() {
		long activityId = this.getView().getModel().getDataEntity().getLong("id");
		// id 0 is an unsaved new activity, which keeps the button.
		if (activityId == 0) {
			return;
		}
		AssessActivityApplicationService assessActivityApplicationService = new AssessActivityApplicationService();
		DynamicObject assessActivity = assessActivityApplicationService.queryOne(activityId);
		// Saved activities show savestart only while their stored status is TO_BE_EXECUTE.
		if (HRStringUtils.equals(assessActivity.getString("activitystatus"), ActivityStatusEnum.TO_BE_EXECUTE.getValue()) == false) {
			this.getView().setVisible(Boolean.FALSE, new String[]{"buttonsavestart"});
		}
	}

	/**
	 * 设置汇总公式面板的可见性及必填
	 */
	private void setMpRuleVisible() {
		// 独立创建模式：无汇总公式
		if (this.isIndependentMode()) {
			this.getView().setVisible(false, new String[]{"flexpanelap4"});
			return;
		}

		// isneedmpgenway controls the formula build, the flexpanelap52 visibility and, together
		// with mpgenway, the required flag.
		Boolean visible = (Boolean) this.getModel().getValue("isneedmpgenway");
		DynamicObject cycleType = (DynamicObject) this.getModel().getDataEntity().getDynamicObject("scheme").getDynamicObject("cycletype");
		if (cycleType != null) {
			//按周期
			if(CYCLE_YEAR.longValue() == cycleType.getLong("id") && !this.getModel().getDataEntity().getDynamicObject("scheme").getBoolean("isperiodassess")) {
				this.getView().setVisible(false,  new String[]{"flexpanelap4"});
			}else if (CYCLE_YEAR.longValue() == cycleType.getLong("id") && this.getModel().getDataEntity().getDynamicObject("scheme").getBoolean("isperiodassess")){
				//年-年由 生成结果类型 决定
				//年度的绩效周期=年度参与，子项目下面都有提示信息
				lableSetText("labelap31", ResManager.loadKDString("年度需汇总", "EvaluationActivityEdit_15", "opmc-epa-formplugin", new Object[0]));
				lableSetText("labelap4", ResManager.loadKDString("（开启后，年度结果可由各考核周期结果与年度评估结果汇总生成。）", "EvaluationActivityEdit_16", "opmc-epa-formplugin", new Object[0]));
				// For a year cycle with isperiodassess, mpgenway is fixed to 1 and its field
				// hidden, so it is treated as required below.
				this.getModel().setValue(MP_GENWAY, Integer.valueOf("1"));
				this.getView().setVisible(false, new String[]{MP_GENWAY});
				this.getView().setVisible(true, new String[]{"flexpanelap4"});
			}
			//跨周期
			else {
				// Other cycles let the user choose mpgenway and show the panel with the
				// year-result labels.
				lableSetText("labelap31", ResManager.loadKDString("生成年度结果", "EvaluationActivityEdit_17", "opmc-epa-formplugin", new Object[0]));
				lableSetText("labelap4",ResManager.loadKDString("开启后，默认考核计划中最后一个考核周期可汇总生成“年度结果”。", "EvaluationActivityEdit_18", "opmc-epa-formplugin", new Object[0]));
				this.getView().setVisible(true, new String[]{MP_GENWAY});
				this.getView().setVisible(true, new String[]{"flexpanelap4"});
			}
			// The formula is only built or loaded when summary is switched on.
			if(visible) {
				this.initFormula();
			}
			this.getView().setVisible(visible, new String[]{"flexpanelap52"});
		} else {
			this.getView().setVisible(false, new String[]{"flexpanelap4"});
		}
		IDataEntityProperty property = this.getModel().getProperty("mpruleformula");
		Boolean mustInput = false;
		if(!("").equals(this.getModel().getValue(MP_GENWAY)) && this.getModel().getValue(MP_GENWAY) != null) {
			// mpgenway 2 is the only value that makes the formula optional. Example: "1" with
			// isneedmpgenway true gives a required formula and shows flexpanelap71; "2" gives not
			// required and hides it.
			mustInput = !(Integer.parseInt((String)this.getModel().getValue(MP_GENWAY)) == 2);
		}
		if (property instanceof FieldProp) {
			((FieldProp) property).setMustInput(visible && mustInput);
		} else if (property instanceof BasedataProp) {
			((BasedataProp) property).setMustInput(visible && mustInput);
		}
		this.getView().setVisible(mustInput,new String[] {"flexpanelap71"});
	}

	/**
	 * 初始化汇总公式
	 */
	private void initFormula() {
		MpRuleSetVO mpRuleSetVO = new MpRuleSetVO();
		List<MpRuleSetEntryVO> entryentities = new ArrayList<>(10);
		mpRuleSetVO.setEntryentities(entryentities);
		MpRuleEntityService mpRuleEntityService = new MpRuleEntityService();
		// Sources in order: the cached VO, then the activity's own mprule, then the scheme's
		// mprule, then defaults built from the scheme. An independent activity with nothing cached
		// and no mprule keeps an empty VO.
		if(!HRStringUtils.isEmpty(this.getView().getPageCache().get(TEMP_MP_VO))) {
			mpRuleSetVO = JSON.parseObject(this.getView().getPageCache().get(TEMP_MP_VO),MpRuleSetVO.class);
		}
		else if (this.getModel().getValue("mprule") != null) {
			// Activity rule loaded by id and converted into the VO and its entry list.
			Long ruleId = this.getModel().getDataEntity().getDynamicObject("mprule")
					.getLong("id");
			// 根据活动上的汇总规则id获取到汇总规则对象
			DynamicObject mpRuleDyn = mpRuleEntityService.queryOne(ruleId);
			// 构建vo对象
			MpRuleUtils.buildVoByMpRule(mpRuleDyn, mpRuleSetVO, entryentities);
		} else if (!isIndependentMode() && ((DynamicObject) this.getModel().getValue("scheme"))
				.getDynamicObject("mprule") != null) {
			Long ruleId = this.getModel().getDataEntity().getDynamicObject("scheme")
					.getDynamicObject("mprule").getLong("id");
			// 根据方案上的汇总规则id获取到汇总规则对象
			DynamicObject mpRuleDyn = mpRuleEntityService.queryOne(ruleId);
			// 构建vo对象
			MpRuleUtils.buildVoByMpRule(mpRuleDyn, mpRuleSetVO, entryentities);
		} else if (!isIndependentMode()) {
			//未设置汇总公式，并且考核方案没有设置汇总公式则取默认值
			MpRuleUtils.buildMpRuleFromScheme(mpRuleSetVO, entryentities,(DynamicObject) this.getModel().getValue("scheme"));
			// Default rule derived from the scheme settings when neither the activity nor the
			// scheme has a rule.
			this.getModel().setValue("mpruleformula",  mpRuleSetVO.getMpformula());
			this.getView().updateView("mpruleformula");
		}
		
		// The resulting formula is shown and the VO cached as JSON, so later calls and save reuse
		// it instead of rebuilding it.
		this.getModel().setValue("mpruleformula",  mpRuleSetVO.getMpformula());
		this.getView().updateView("mpruleformula");
		this.getView().getPageCache().put(TEMP_MP_VO, JSON.toJSONString(mpRuleSetVO));
	}
	
	private Boolean setMustInputValue() {
		// Same required-flag rule as the end of setMpRuleVisible, without touching any panel
		// visibility.
		Boolean visible = (Boolean) this.getModel().getValue("isneedmpgenway");
		IDataEntityProperty property = this.getModel().getProperty("mpruleformula");
		Boolean mustInput = false;
		if(!("").equals(this.getModel().getValue(MP_GENWAY)) && this.getModel().getValue(MP_GENWAY) != null) {
			mustInput = !(Integer.parseInt((String)this.getModel().getValue(MP_GENWAY)) == 2);
		}
		if (property instanceof FieldProp) {
			((FieldProp) property).setMustInput(visible && mustInput);
		} else if (property instanceof BasedataProp) {
			((BasedataProp) property).setMustInput(visible && mustInput);
		}
		
		// Returns the isneedmpgenway value that was read.
		return visible;
	}
    private void lableSetText (String key,String text) {
        IFormView view = this.getView();
        Label label = (Label) view.getControl(key);
        // Labels missing from the layout are skipped; a null text is shown as an empty string.
        if (ObjectUtils.isEmpty(label)) {
            return;
        }
        label.setText(text == null ? "" : text);
    }

	/**
	 * 跨周期引入上一周期默认取考核方案上的汇总设置
	 */
	private void setMpRuleDefaultValue() {
		// 独立创建模式：无考核方案,无汇总公式
		if (this.isIndependentMode()) {
			return;
		}

		DynamicObject scheme = (DynamicObject) this.getModel().getDataEntity().getDynamicObject(
				"scheme");
		//新建状态，直接获取考核方案对象的值
		if ((this.getModel().getValue("mprule") == null && this.getModel().getDataEntity().getLong("id") == 0)) {				
				// Only a new, unsaved activity with no rule of its own takes the scheme's four
				// summary settings. Existing activities keep their stored values.
				this.getModel().setValue("isgenextmpsop", scheme.get("isgenextmpsop"));
				this.getModel().setValue("mpsopcategory", scheme.get("mpsopcategory"));
				this.getModel().setValue(MP_GENWAY, scheme.get(MP_GENWAY));
				this.getModel().setValue("isneedmpgenway", scheme.get("isneedmpgenway"));
			}
				// Visibility and required flags are recalculated in every case, including after
				// the defaults were copied.
				this.setMpRuleVisible();
	}
	
	
	  @Override
	    public void tabSelected(final TabSelectEvent tabSelectEvent) {
	        
	        final String tabKey = tabSelectEvent.getTabKey();
	        // old_tab in the page cache remembers the previously shown language, first the one
	        // afterBindData activated. It is empty only when no tab was activated, so nothing is
	        // written back then.
	        String oldTab = (String) this.getPageCache().get("old_tab");
	        
	        DynamicObjectCollection perfpolicyentry = this.getModel().getEntryEntity("perfpolicyentry");
	        RichTextEditor richTextEditor = (RichTextEditor) this.getView().getControl("policyeditorap");
	        // The editor still holds the previous tab's text at this point, so it is read before
	        // the new tab's text replaces it.
	        String oldText = richTextEditor.getText();
	        	    		    		
	    	for (int i = 0; i < perfpolicyentry.size(); i++) {
	    		if(HRStringUtils.isNotEmpty(oldTab) && HRStringUtils.equals(oldTab, ((DynamicObject) perfpolicyentry.get(i)).getString("locale.id"))) {
	    			boolean dataChanged = this.getModel().getDataChanged() || !HRStringUtils.equals(oldText, perfpolicyentry.get(i).getString("policyguide"));
	    			this.getModel().setValue("policyguide", oldText, i);
	        		// Writing an unchanged text back into the entry is not treated as a user edit, so
	        		// switching tabs alone leaves the page as clean or dirty as it was.
	        		this.getModel().setDataChanged(dataChanged);
	    		}
	    		
	    		// The selected language's stored guide is loaded into the shared editor.
	    		if(HRStringUtils.equals(tabKey, perfpolicyentry.get(i).getString("locale.id"))) {
	        		richTextEditor.setText(((DynamicObject) perfpolicyentry.get(i)).getString("policyguide"));
	        	}
	    	}
	    	
	    	// The selected key becomes old_tab for the next switch.
	    	this.getPageCache().put("old_tab", tabKey);
	    }
}
