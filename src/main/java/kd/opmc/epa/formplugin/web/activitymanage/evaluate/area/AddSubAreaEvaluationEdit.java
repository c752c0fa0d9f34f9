/*
 * Runs the plus/minus area scoring form. On open it deserializes the area configuration passed in
 * the show parameters and draws the entry grid. It fills per-indicator score limits and tips and,
 * unless the task was rolled back, computes the area totals ssr and ssrec and notifies the parent
 * view. Edits to the soe column are checked against indicator and area bounds, mirrored into the
 * soecombo dropdown for interval-mode areas, and then trigger a recalculation of the main total.
 * The page cache is state shared between lifecycle steps: flags such as isPartInStr,
 * cachekey_evalmode, actEvalIndFieldTips and the cached ssr values are written by one step and
 * read later. Save is intercepted to batch-save merged-task indicators, stamp row timestamps, or
 * replace an existing record for the same task and area.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate.area;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.evaluating.ActEvalObjDetailApplicationService;
import kd.opmc.epa.business.domain.evaluating.entity.ActEvalIndFieldItemTipsDto;
import kd.opmc.epa.business.domain.evaluating.entity.ActEvalIndFieldTipsDto;
import kd.opmc.epa.business.utils.ActivityNoEvalCalUtils;
import kd.opmc.epa.business.utils.EvalOverallPermUtils;
import kd.opmc.epa.business.utils.EvaluteDrawEntryEntityUtils;
import kd.opmc.epa.business.utils.NumberValidateUtils;
import kd.opmc.epa.business.utils.ObjEvaluationUtils;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.enums.activitymanage.AreaRegEnum;
import kd.opmc.epa.formplugin.web.activitymanage.evaluate.utils.EvaluateUtil;
import kd.opmc.epa.formplugin.web.assessrule.areaedit.DrawAreaUtils;
import kd.opmc.epa.formplugin.web.utils.EvaluationShowCartEntryTipsUtils;
import kd.opmc.epa.formplugin.web.utils.IndicatorDetailUtils;

/**
 * 
 * @Description 加/扣分区域评分
 * 
 */
public final class AddSubAreaEvaluationEdit extends HRDataBaseEdit implements RowClickEventListener {
	/**
	 * Used by afterBindData and propertyChanged to log an exception before it is rethrown
	 * unchanged.
	 */
	private static final Log LOGGER = LogFactory.getLog(AddSubAreaEvaluationEdit.class);

	/**
	 * Key of the dropdown score column; handlePackageDataEvent compares the packaging control's
	 * key with it to decide whether to supply per-row options.
	 */
	public static final String SOECOMBO = "soecombo";

	/**
	 * Value of showarea that makes getIndcatorDetailField collect a configured field.
	 */
	public static final String NUM_STR_2 = "2";

	@Override
	public void initialize() {
		super.initialize();
		// Registering here means that each time the grid packages a row for the client,
		// handlePackageDataEvent can replace the soecombo options with that row's own list.
		EntryGrid entryGrid = this.getView().getControl("entryentity");
		// 监听 PackageDataEvent
		entryGrid.addPackageDataListener(this::handlePackageDataEvent);

		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		String confStr = (String) formShowParameter.getCustomParam("conf");
		// The opener passes the area configuration as a Base64-serialized DynamicObject under
		// custom param "conf"; when it is absent, none of the flags below are cached.
		DynamicObject conf = (DynamicObject) SerializationUtils.deSerializeFromBase64(confStr);
		if (conf != null) {
			boolean isPartIn = conf.getBoolean("ispartin");
			// Stored as the string "true" or "false" because the page cache holds strings;
			// afterBindData writes the same key again from the same conf.
			this.getView().getPageCache().put("isPartInStr", String.valueOf(isPartIn));

			// Always stored as "true" here, whatever the configuration says.
			boolean isAllowEval = true;
			this.getView().getPageCache().put("IS_ALLOW_EVAL_AREA", String.valueOf(isAllowEval));
			String areaName = conf.getString("areacustname");
			this.getView().getPageCache().put("areaCustomerName", areaName);
		}

	}

	/**
	 * 加载自定义控件元数据
	 */
	@Override
	public void loadCustomControlMetas(LoadCustomControlMetasArgs args) {
		super.loadCustomControlMetas(args);
		// The event source is the show parameter, so conf comes from the same "conf" param as in
		// initialize. It must be present, because getIndcatorDetailField dereferences it.
		FormShowParameter formShowParameter = (FormShowParameter) args.getSource();

		String confStr = (String) formShowParameter.getCustomParam("conf");
		DynamicObject conf = (DynamicObject) SerializationUtils.deSerializeFromBase64(confStr);
		// 获取绘制时需要忽略的指标详情字段
		List<String> indicatorDesList = getIndcatorDetailField(conf);
		// List.remove(Object) drops only the first "indctrname", so the indicator-name column is
		// still drawn; every other collected field is passed on as a field to ignore.
		indicatorDesList.remove("indctrname");// 这个控件不需要忽略

		// An empty list yields an empty ignore array, so customDrawArea then skips no fields.
		String[] ignoreFields = indicatorDesList.toArray(new String[0]);

		EvaluteDrawEntryEntityUtils.customDrawArea(args, ignoreFields);
	}

	/**
	 * 获取指标详情表格字段可显示的清单信息
	 * 
	 * @param conf
	 * @return
	 */
	private List<String> getIndcatorDetailField(DynamicObject conf) {
		// Walks the configuration rows and collects areafield.number when showarea is "2", or when
		// showarea is empty and the field category is "10". Example: rows {showarea "2", number
		// "weight"} and {showarea "", category "10", number "target"} give ["weight", "target"].
		// Duplicates are kept, and a null entry collection gives an empty list.
		List<String> indicatorDesList = new ArrayList<>(10);
		DynamicObjectCollection entryEntity = conf.getDynamicObjectCollection("entryentity");
		if (entryEntity != null) {
			for (DynamicObject configCol : entryEntity) {
				String showArea = configCol.getString("showarea");
				String fieldNumber = configCol.getString("areafield.number");
				String fieldCategory = configCol.getString("areafield.category");
				if (showArea.equals(NUM_STR_2)) {// show：显示
					indicatorDesList.add(fieldNumber);
				} else if (HRStringUtils.isEmpty(showArea) && fieldCategory.equals("10")) {// 未设置显示区域且字段分类为10
					indicatorDesList.add(fieldNumber);
				}
			}
		}
		return indicatorDesList;
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		IFormView view = this.getView();

		// Builds the initial entry rows; the "isFirstLoad" flag records in the page cache that
		// this page went through new-data creation.
		EvaluateUtil.setInitEntry(view);
		this.getView().getPageCache().put("isFirstLoad", "true");
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		IFormView view = this.getView();
		// Sets the binding flag before field and indicator initialization; afterBindData's finally
		// block clears it, so the flag spans the whole bind cycle.
		ObjEvaluationUtils.cacheBindingData(view, true);
		EvaluateUtil.setInitFields(view);
		EvaluateUtil.setInitMergeIndicators(view);

		EvaluateUtil.processIndsWithData(view);

	}

	@Override
	public void afterBindData(EventObject e) {
		// Any exception is logged and rethrown, and the finally block always clears the binding
		// flag set in beforeBindData, even on failure.
		try {
			IFormView view = this.getView();
			IDataModel model = view.getModel();
			FormShowParameter formShowParameter = this.getView().getFormShowParameter();
			// Keeps row data set by number from appending new rows to the grid.
			this.getView().getPageCache().put("BOS.setRowDataByNumberAutoAddRow", "false");// 按编码设置行数据时不自动新增行

			freezeEntryCol();// 冻结某列

			// 设置评分下拉列为动态选项
			IClientViewProxy clientViewProxy = getView().getService(IClientViewProxy.class);
			// Tells the client that the soecombo editor takes per-row dynamic options;
			// handlePackageDataEvent supplies them.
			clientViewProxy.invokeControlMethod("entryentity", "setColEditorProp",
					new Object[] { "soecombo", "isDynamicOption", true });

			EntryGrid grid = this.getView().getControl("entryentity");
			grid.setColumnProperty("soecombo", "sort", false); // 禁用排序

			grid.setColumnProperty("soecombo", "filter", false); // 禁用过滤

			String confStr = (String) formShowParameter.getCustomParam("conf");
			DynamicObject conf = (DynamicObject) SerializationUtils.deSerializeFromBase64(confStr);
			// Relies on the "conf" param being present, and overwrites the isPartInStr value that
			// initialize cached from the same conf.
			boolean isPartIn = conf.getBoolean("ispartin");
			this.getView().getPageCache().put("isPartInStr", String.valueOf(isPartIn));

			// 区域评分
			DynamicObject areaDy = this.getModel().getDataEntity().getDynamicObject("area");
			// Both total controls get the same metadata map, built from the show parameter by
			// DrawAreaUtils.
			this.getView().updateControlMetadata("ssr", DrawAreaUtils.getPcScItemMap(formShowParameter));
			this.getView().updateControlMetadata("ssrec", DrawAreaUtils.getPcScItemMap(formShowParameter));

			// Copies the area's score bounds onto the header fields; the "area" reference must be
			// non-null.
			getModel().setValue("minareascore", areaDy.get("minareascore"));
			getModel().setValue("maxareascore", areaDy.get("maxareascore"));

			// 绩效工作节点,绩效工作岗位权重
			this.getModel().setValue("nodeweight", this.getModel().getDataEntity().get("flowrunode.nodeweight"));
			// Node and role weights are read through the flowrunode and flowrurole references on
			// the data entity.
			this.getModel().setValue("roleweight", this.getModel().getDataEntity().get("flowrurole.roleweight"));

			// 设置区域的Tips信息
			setAreaTips(areaDy, conf);

			// 获取所有的指标信息
			DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");

			// One pass over the rows collects indicator ids for the history query and builds one
			// limit tip per indicator.
			List<Long> indicatorIds = new ArrayList<>(16);
			ActEvalIndFieldTipsDto actEvalIndFieldTipsDto = new ActEvalIndFieldTipsDto();
			actEvalIndFieldTipsDto.setTitle(ResManager.loadKDString("\u5206\u6570\u9650\u5236", "AddSubAreaEvaluationEdit_0", "opmc-epa-formplugin"));
			List<ActEvalIndFieldItemTipsDto> actEvalIndFieldItemTipsDtos = new ArrayList<>(10);
			for (DynamicObject dynamicObject : entryEntity) {
				indicatorIds.add(dynamicObject.getLong("indicator.id"));
				String indctrname = dynamicObject.getString("indicator.indctrname");
				// A missing lower or upper limit is treated as zero, so an indicator with no
				// limits shows "[0 ~ 0]" before scaling.
				BigDecimal minDecimal = dynamicObject.getBigDecimal("indicator.subscoremin") == null ? BigDecimal.ZERO
						: dynamicObject.getBigDecimal("indicator.subscoremin");
				BigDecimal maxDecimal = dynamicObject.getBigDecimal("indicator.addscoremax") == null ? BigDecimal.ZERO
						: dynamicObject.getBigDecimal("indicator.addscoremax");

				// The limit is scaled with the form's precision setting, and a null result also
				// falls back to zero. For instance, with a two-decimal setting, limits -3 and 5
				// become "[-3.00 ~ 5.00]".
				minDecimal = ObjEvaluationUtils.setScaleTypeOfFormSetting(view, minDecimal) == null ? BigDecimal.ZERO
						: ObjEvaluationUtils.setScaleTypeOfFormSetting(view, minDecimal);
				String subscoremin = minDecimal.toPlainString();

				maxDecimal = ObjEvaluationUtils.setScaleTypeOfFormSetting(view, maxDecimal) == null ? BigDecimal.ZERO
						: ObjEvaluationUtils.setScaleTypeOfFormSetting(view, maxDecimal);
				String addscoremax = maxDecimal.toPlainString();
				ActEvalIndFieldItemTipsDto actEvalIndFieldItemTipsDto = new ActEvalIndFieldItemTipsDto(indctrname,
						String.format("[%s ~ %s]", subscoremin, addscoremax));
				actEvalIndFieldItemTipsDtos.add(actEvalIndFieldItemTipsDto);
			}
			actEvalIndFieldTipsDto.setActEvalIndFieldItemTipsList(actEvalIndFieldItemTipsDtos);
			// The DTO is cached as JSON under actEvalIndFieldTips, and the same object is passed
			// to setSoeFieldTips below.
			this.getView().getPageCache().put("actEvalIndFieldTips", JSON.toJSONString(actEvalIndFieldTipsDto));

			// 查询指标评估记录历史
			ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
			// History records come back grouped by indicator id and are limited to the plus/minus
			// area.
			Map<Long, List<DynamicObject>> recordHisMap = APP_SERVICE.queryIndicatorEvalRecordHis(indicatorIds,
					AreaRegEnum.PLUS_MINUS_AREA);
			// 展示指标详情
			EvaluationShowCartEntryTipsUtils.showGridEntryDetail(this.getView(), recordHisMap,
					AreaRegEnum.PLUS_MINUS_AREA);

			// 单据状态
			OperationStatus status = formShowParameter.getStatus();
			// 查看状态下不允许编辑分录
			this.getView().setEnable(status == OperationStatus.VIEW ? Boolean.FALSE : Boolean.TRUE, "entryentity");

			// 驳回的时候，不再计算SSR
			Object taskObj = formShowParameter.getCustomParam("task");
			// The "task" param must hold a Base64-serialized task object; its isrollbacked flag
			// decides whether the totals are recomputed on open.
			DynamicObject flowRuTask = (DynamicObject) SerializationUtils.deSerializeFromBase64((String) taskObj);
			boolean isRollBacked = flowRuTask.getBoolean("isrollbacked");
			if (!isRollBacked) {
				// 在单据初始化的时候，先计算SSR
				model.beginInit();
				// 计算主表区域总分（加减总分）
				BigDecimal ssr = EvaluateUtil.calcAreaSSR(view);
				model.setValue("ssr", ssr);

				// 计算评估后区域总加减分(SsrEc)
				BigDecimal ssrec = EvaluateUtil.calcAreaSsrEc(view);
				model.setValue("ssrec", ssrec);

				model.endInit();
				// The ssr and ssrec controls are refreshed explicitly.
				view.updateView("ssr");// 刷新页面
				view.updateView("ssrec");

				// 通知父页面
				IFormView parentView = view.getParentView();
				if (parentView != null) {
					// Pushes this view's state to the parent so it sees the new totals; this is
					// skipped when the form has no parent.
					view.sendFormAction(parentView);
				}

			}

			// 标识页面已经加载完成
			this.getView().getPageCache().put("page_load_finished_key", "true");
			// Runs after isPartInStr is cached. Through isIntervalArea, it queries the
			// configuration and caches cachekey_evalmode.
			setSoeFieldTips(actEvalIndFieldTipsDto);// 实际加减分区域-加减分字段Tips

			// 锁定不可编辑的指标行
			setNotEditRowOfCross();
			// Requires a grandparent view, because it writes into that page's cache.
			cacheIsAllImportIndicators();
			// The grid starts expanded, so only the collapse button is shown; click toggles the
			// pair.
			this.getView().setVisible(false, "expandvector");
			// 当前节点
			Long nodeId = (Long) formShowParameter.getCustomParam("flowrunode");
			// 评分限制-整体权限
			Map<String, Boolean> soeShowPerm = EvalOverallPermUtils.getSonPermMapByRunnode(conf, null, nodeId);
			// A permission map without an "evalscore" entry counts as allowed, so ssrap stays
			// visible.
			Boolean isShowSon = soeShowPerm.get("evalscore") == null ? Boolean.valueOf(true) : soeShowPerm.get("evalscore");
			this.getView().setVisible(isShowSon, "ssrap");

			EvaluateUtil.renderPrepareForSoeCombo(getView());

			EvaluateUtil.setColumnResizeMode(view);

		} catch (Exception excep) {
			LOGGER.error(excep.getMessage(), excep);
			throw excep;
		} finally {
			ObjEvaluationUtils.cacheBindingData(this.getView(), false);
		}
	}

	/**
	 * 冻结指标列
	 */
	private void freezeEntryCol() {
		// Does nothing when the grid control is absent; otherwise it pins the indicator column.
		EntryGrid entryGrid = this.getView().getControl("entryentity");
		if (entryGrid != null) {
			entryGrid.setColumnProperty("indctrname", "isFixed", true); // 冻结指标列
		}
	}

	/**
	 * 处理加减分控件可选项的值
	 * 
	 * @param packageDataEvent
	 */
	private void handlePackageDataEvent(PackageDataEvent packageDataEvent) {
		// 获取当前触发的源头
		Object ctl = packageDataEvent.getSource();
		// Acts only on the soecombo editor; every other source keeps its default options.
		if (ctl instanceof ComboEdit && SOECOMBO.equals(((ComboEdit) ctl).getKey())) {
			DynamicObject rowData = packageDataEvent.getRowData();

			if (rowData != null) {
				// soecomboitems holds a JSON array of maps with a "score" entry; a null value
				// becomes an empty string, so the blank check skips it.
				String soeComboItems = rowData.getString("soecomboitems") == null ? "" : rowData.getString("soecomboitems");

				if (!HRStringUtils.isBlank(soeComboItems)) {

					List<Object> comboList = new ArrayList<>(10);
					@SuppressWarnings("unchecked")
					List<Map<String, Object>> list = JSON.parseObject(soeComboItems, List.class);

					if (list != null) {
						for (Map<String, Object> itemMap : list) {
							// Null elements and entries without a score are skipped rather than
							// failing the whole list.
							if (itemMap == null) {
								continue;
							}
							Object scoreObj = itemMap.get("score");
							if (scoreObj == null) {
								continue;
							}
							BigDecimal score = new BigDecimal(scoreObj.toString());
							// 将分数保留精度
							score = ObjEvaluationUtils.setScaleTypeOfFormSetting(this.getView(), score);
							// 选项显示文本
							String catption = score.toPlainString();

							// 添加下拉选项
							ComboItem comboItem = new ComboItem(new LocaleString(catption), score.toPlainString());
							comboList.add(comboItem);
						}
					}
					// Whenever the items string is non-blank, the options are replaced, even by an
					// empty list when nothing parses.
					packageDataEvent.setComboList(comboList);

				}
			}
		}
	}

	/**
	 * 在上上级页面缓存当前区域合并指标是否全部导入的标识
	 */
	private void cacheIsAllImportIndicators() {
		// Writes into the grandparent page's cache, not this page's, and always stores "false".
		IFormView parentViews = this.getView().getParentView().getParentView();
		parentViews.getPageCache().put("isAllImportIndicators_PLUS_MINUS", "false");// 标识当前区域合并指标是否全部导入进来的

	}

	/**
	 * 锁定不可编辑（iscanedit为否）的分录行
	 */
	private void setNotEditRowOfCross() {
		// Gathers the indexes of rows whose iscanedit is false. For example, flags [true, false,
		// false] lock rows 1 and 2. No lock call is made when the list is empty.
		List<Integer> canNotEditIndexList = new ArrayList<>(10);
		
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
		if (entryEntity != null) {
			for (int i = 0; i < entryEntity.size(); i++) {
				DynamicObject entry = entryEntity.get(i);
				if (entry != null) {
					boolean crossCanEdit = entry.getBoolean("iscanedit");
					if (crossCanEdit == false) {
						canNotEditIndexList.add(i);
					}
				}
			}

			if (!canNotEditIndexList.isEmpty()) {
				int[] notEditIndexArr = new int[canNotEditIndexList.size()];

				for (int i = 0; i < canNotEditIndexList.size(); i++) {
					// Unboxes the indexes into the int array that setRowLock takes.
					notEditIndexArr[i] = canNotEditIndexList.get(i);
				}

				EntryGrid grid = (EntryGrid) this.getControl("entryentity");
				grid.setRowLock(true, notEditIndexArr);
			}

		}
	}

	/**
	 * 当前是否为区间类型的加减分类型
	 * 
	 * @return
	 */
	public boolean isIntervalArea() {
		// 获取父容器传递过来的参数
		Long confId = (Long) this.getView().getFormShowParameter().getCustomParam("confid");// 区域配置ID
		// The configuration query runs on every call, even when isIntervalAreaFromConf then
		// answers from the page cache.
		AssessActivityApplicationService ACTIVITY_SERVICE = new AssessActivityApplicationService();
		DynamicObject conf = ACTIVITY_SERVICE.queryPlusMinusConfigByPk(confId);
		return isIntervalAreaFromConf(conf);
	}

	/**
	 * 从配置中判断当前是不是区间类型（评估方式为20），结果缓存在页面缓存中
	 * 
	 * @param conf
	 * @return
	 */
	public boolean isIntervalAreaFromConf(DynamicObject conf) {
		// A cached "true" or "false" wins; a blank cache means the answer is computed from conf.
		String cacheEvalMode = this.getPageCache().get("cachekey_evalmode");
		if (!HRStringUtils.isBlank(cacheEvalMode)) {
			return "true".equals(cacheEvalMode);
		}

		boolean isOpen = false;
		// A null conf returns false without caching anything, so the next call evaluates again.
		if (conf != null) {
			String evalMode = conf.getString("evalmode");
			// Any other evalmode, such as "10", caches "false".
			if ("20".equals(evalMode)) {
				isOpen = true;
				this.getPageCache().put("cachekey_evalmode", "true");
			} else {
				isOpen = false;
				this.getPageCache().put("cachekey_evalmode", "false");
			}
		}

		return isOpen;
	}

	/**
	 * 设置加减分字段的tips
	 */
	private void setSoeFieldTips(ActEvalIndFieldTipsDto actEvalIndFieldTipsDto) {
		if (actEvalIndFieldTipsDto == null) {
			return;
		}
		StringBuilder content = new StringBuilder();
		List<ActEvalIndFieldItemTipsDto> actEvalIndFieldItemTipsDtos = actEvalIndFieldTipsDto.getActEvalIndFieldItemTipsList();
		// No tip is attached when the list is null; an empty list still attaches a tip with empty
		// content.
		if (actEvalIndFieldItemTipsDtos != null) {
			for (ActEvalIndFieldItemTipsDto actEvalIndFieldItemTipsDto : actEvalIndFieldItemTipsDtos) {
				String name = actEvalIndFieldItemTipsDto.getName();
				String value = actEvalIndFieldItemTipsDto.getValue();
				// Each indicator adds one line such as "Sales : [-3 ~ 5]" ending in a newline.
				content.append(name).append(" : ").append(value).append("\n");
			}
			EntryGrid entryGrid = this.getControl("entryentity");

			Tips tips = new Tips();
			tips.setTitle(new LocaleString(ResManager.loadKDString("\u5206\u6570\u9650\u5236", "AddSubAreaEvaluationEdit_0", "opmc-epa-formplugin")));
			tips.setTriggerType("hover");// Hover方式提示
			tips.setType("text");
			tips.setContent(new LocaleString(content.toString()));
			tips.setIconClassName("kdfont kdfont-guanlianxinxi");
			tips.setPlace("right");// 提示框在右侧

			// The tip goes on the column the user actually edits: soecombo in interval mode, soe
			// otherwise.
			if (this.isIntervalArea()) {
				entryGrid.setColumnProperty("soecombo", "tips", tips);
			} else {
				entryGrid.setColumnProperty("soe", "tips", tips);
			}

		}

	}

	/**
	 * 设置区域的一些Tips信息
	 * 
	 * @param areaDy
	 * @param conf
	 */
	private void setAreaTips(DynamicObject areaDy, DynamicObject conf) {

		String description = conf.getString("description");

		String cacheDes = "";

		// 描述信息
		StringBuilder tipsBuilder = new StringBuilder();
		if (!HRStringUtils.isEmpty(description)) {
			// The localized template receives the description as argument {0}.
			cacheDes = ResManager.loadKDString("\u63cf\u8ff0\uff1a{0}", "AddSubAreaEvaluationEdit_1", "opmc-epa-formplugin", new Object[] { description });
			tipsBuilder.append(cacheDes);
		}

		// 评分上下限
		BigDecimal minareascore = areaDy.getBigDecimal("minareascore");
		BigDecimal maxareascore = areaDy.getBigDecimal("maxareascore");

		Tips tips = new Tips();
		tips.setTriggerType("hover");// Hover方式提示
		tips.setType("text");
		tips.setIconClassName("kdfont kdfont-guanlianxinxi");
		String msg = ResManager.loadKDString("\u8bc4\u5206\u4e0a\u4e0b\u9650\uff1a{0}~{1}", "AddSubAreaEvaluationEdit_2", "opmc-epa-formplugin",
				new Object[] { minareascore.stripTrailingZeros().toPlainString(), maxareascore.stripTrailingZeros().toPlainString() });

		// A newline is added only when a description was written, so the tip holds either the
		// bounds line alone or the description followed by the bounds.
		if (tipsBuilder != null && !HRStringUtils.isBlank(tipsBuilder.toString())) {
			tipsBuilder.append("\n");
		}
		tipsBuilder.append(msg);

		tips.setContent(new LocaleString(tipsBuilder.toString()));
		tips.setPlace("right");

		Label titleLable = this.getView().getControl("areatitle");
		// The hover tip hangs on the area title label.
		titleLable.addTips(tips);

	}

	public boolean isCrossEval() {
		// True only when the param is present and true; a missing param counts as not cross
		// evaluation.
		Boolean isCrossEvaluate = (Boolean) this.getView().getFormShowParameter().getCustomParam("iscrossevaluate");
		if (isCrossEvaluate != null && isCrossEvaluate) {
			return true;
		}
		return false;
	}

	/**
	 * 同步选中的行数据的soe的值到soecombo字段
	 * 
	 * @param soe
	 * @param rowIndex
	 */
	public void syncSoe2Combo(BigDecimal soe, int rowIndex) {

		// Only interval-mode areas keep the dropdown in step. A null soe clears it; otherwise the
		// value is scaled the same way as the options, so soe 3 becomes "3.00" and matches the
		// option "3.00" under a two-decimal setting.
		if (this.isIntervalArea()) {
			if (soe == null) {
				this.getModel().setValue("soecombo", null, rowIndex);
			} else {
				BigDecimal bigDecimal = ObjEvaluationUtils.setScaleTypeOfFormSetting(this.getView(), soe);
				this.getModel().setValue("soecombo", bigDecimal.toPlainString(), rowIndex);
			}
		}
	}

	/**
	 * 属性值监听事件
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		IFormView view = this.getView();
		IDataModel model = view.getModel();
		String name = e.getProperty().getName();
		// Only the first change in the change set is used.
		ChangeData changeData = e.getChangeSet()[0];

		if (HRStringUtils.equals(name, "soe")) {// 加减分
			try {
				BigDecimal newValue = (BigDecimal) changeData.getNewValue();
				int rowIndex = changeData.getRowIndex();// 加减值改变的所在的行索引

				// 加减分改变的时候，要同步到加减分下拉框的数值上去(区间类型需要)
				this.syncSoe2Combo(newValue, rowIndex);

				String parentPageId = this.getView().getParentView().getPageId();
				IHRAppCache epaCache = HRAppCache.get("epa");
				// Marks a calculation in progress for the parent page in the app-wide "epa" cache.
				// It is set back to "false" after a failed validation, after the recalculation,
				// and on exception.
				epaCache.put(ObjEvaluationUtils.getCalculateKey(parentPageId), "true");

				// 指标的加分上限、减分下限
				DynamicObject indicator = (DynamicObject) this.getModel().getValue("indicator", rowIndex);
				// The row must hold an indicator reference, because its limits are read without a
				// null check.
				BigDecimal scoreMax = indicator.getBigDecimal("addscoremax");
				BigDecimal scoreMin = indicator.getBigDecimal("subscoremin");

				// The tag combines row and value, so row 2 with 1.5 gives "soe21.5" and row 2 with
				// null gives "soe2".
				String showTipsTag = getTipsTag(rowIndex, newValue);
				this.getView().getPageCache().put(showTipsTag, "true");

				// 校验
				if (ObjEvaluationUtils.validateSoe(this.getView(), changeData, scoreMax, scoreMin)) {// 校验不通过，直接返回
					epaCache.put(ObjEvaluationUtils.getCalculateKey(parentPageId), "false");
					return;
				}

				// 动作待办任务对象
				Object taskIdObj = this.getView().getFormShowParameter().getCustomParam("flowrutask");
				Long taskId = (Long) taskIdObj;

				DynamicObjectCollection indEvalRecordEntry = this.getModel().getEntryEntity("entryentity");

				// 计算实际区域评估分数总的加减分（合计）
				BigDecimal ssr = null;
				for (DynamicObject indEvalRecord : indEvalRecordEntry) {
					// Sums soe over all rows, starting from null. With rows 2, -1 and 3 the total
					// is 4; a null total skips both bound checks.
					ssr = ActivityNoEvalCalUtils.add(ssr, indEvalRecord.getBigDecimal("soe"));
				}
				// 获取主表
				DynamicObject areaDy = this.getModel().getDataEntity().getDynamicObject("area");
				BigDecimal minAreaScore = areaDy.getBigDecimal("minareascore");
				BigDecimal maxAreaScore = areaDy.getBigDecimal("maxareascore");

				// 不能超出最大，最小的区域评分范围
				if (ssr != null && ssr.compareTo(minAreaScore) < 0) {
					this.getView().showTipNotification(ResManager.loadKDString("\u533a\u57df\u8bc4\u5206\u8303\u56f4\u4e3a\uff1a{0}~{1}\u3002", "AddSubAreaEvaluationEdit_3",
							"opmc-epa-formplugin", new Object[] { minAreaScore, maxAreaScore }));
					this.getModel().setValue("soe", null, rowIndex);
					return;
				}

				// 当前的区域评分不能超过区域的上限
				else if (ssr != null && ssr.compareTo(maxAreaScore) > 0) {
					this.getView().showTipNotification(ResManager.loadKDString("\u533a\u57df\u8bc4\u5206\u8303\u56f4\u4e3a\uff1a{0}~{1}\u3002", "AddSubAreaEvaluationEdit_3",
							"opmc-epa-formplugin", new Object[] { minAreaScore, maxAreaScore }));
					this.getModel().setValue("soe", null, rowIndex);
					return;
				}
				// 计算主表评估总分
				else {
					// Recalculates the main total with the task weight; cross evaluation passes
					// false as the last argument, and normal evaluation passes true.
					if (isCrossEval()) {
						ObjEvaluationUtils.calculateSSR(this.getView(), ObjEvaluationUtils.queryTaskWeight(this.getPageCache(), taskId), false);
					} else {
						ObjEvaluationUtils.calculateSSR(this.getView(), ObjEvaluationUtils.queryTaskWeight(this.getPageCache(), taskId), true);
					}
				}

				epaCache.put(ObjEvaluationUtils.getCalculateKey(parentPageId), "false");

			} catch (Exception exce) {
				LOGGER.error(exce.getMessage(), exce);
				String parentPageId = this.getView().getParentView().getPageId();
				IHRAppCache epaCache = HRAppCache.get("epa");
				epaCache.put(ObjEvaluationUtils.getCalculateKey(parentPageId), "false");
				throw exce;
			}

		} else if (HRStringUtils.equals(name, "soecombo")) {// 下拉选项

			String soeComboVal = (String) changeData.getNewValue();
			int rowIndex = changeData.getRowIndex();
			if (soeComboVal == null || HRStringUtils.isBlank(soeComboVal)) {
				model.setValue("soe", null, rowIndex);
			} else {
				// The chosen option string is parsed into soe, which runs the soe branch above for
				// validation and recalculation.
				model.setValue("soe", new BigDecimal(soeComboVal), rowIndex);
			}

		} else if (HRStringUtils.equals(name, "qualityres")) {// 定性评估结论的校验
			// Qualitative conclusions are validated by NumberValidateUtils.
			NumberValidateUtils.opValidateEntryQualityRes(this.getView(), changeData);
		} else if (HRStringUtils.equals(name, "ssr")) {// 缓存区域总分
			// Every change to the area total refreshes the cached ssr strings.
			this.cacheSsrData();
		}
	}

	/**
	 * 获取Tips标签
	 * 
	 * @param rowIndex
	 * @param newValue
	 * @return
	 */
	private String getTipsTag(int rowIndex, BigDecimal newValue) {
		String showTipsTag = "";
		if (newValue == null) {
			showTipsTag = "soe" + rowIndex;
		} else {
			// Appending the plain value makes the tag unique per row and value.
			showTipsTag = "soe" + rowIndex + newValue.toPlainString();
		}

		return showTipsTag;
	}

	/**
	 * 操作触发后调用
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String operateKey = args.getOperateKey();
		// Only syncindicator is handled; it refreshes the indicator info on the current rows for
		// the plus/minus area.
		switch (operateKey) {
		case "syncindicator":
			DynamicObjectCollection recordEntry = this.getModel().getEntryEntity("entryentity");

			ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
			APP_SERVICE.syncIndicatorInfo(recordEntry, AreaRegEnum.PLUS_MINUS_AREA, null);

			break;
		default:
			break;
		}

	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		EntryGrid entryGrid = this.getView().getControl("entryentity");
		// Row clicks open indicator details, and the two buttons toggle the grid's visibility.
		entryGrid.addRowClickListener(this);

		this.addClickListeners("collapsevector", "expandvector");

	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control source = (Control) evt.getSource();
		String key = source.getKey();

		switch (key) {
		case "collapsevector":
			// Collapsing hides the grid and its own button and shows expand; expanding does the
			// reverse.
			this.getView().setVisible(false, "entryentity", "collapsevector");
			this.getView().setVisible(true, "expandvector");
			break;
		case "expandvector":
			this.getView().setVisible(true, "entryentity", "collapsevector");
			this.getView().setVisible(false, "expandvector");
			break;
		default:
			break;
		}
	}

	@Override
	public void entryRowClick(RowClickEvent evt) {
		EntryGrid entryGrid = (EntryGrid) evt.getSource();
		// 获取父容器传递过来的参数
		Long confId = (Long) this.getView().getFormShowParameter().getCustomParam("confid");// 区域配置ID
		String areaMarker = (String) this.getView().getFormShowParameter().getCustomParam("areaMarker");// 区域标识
		this.getView().getParentView().getPageCache().put("confId", confId.toString());

		if (HRStringUtils.equals("entryentity", entryGrid.getKey())) {
			IFormView view = this.getView();
			AreaRegEnum indctrArea = AreaRegEnum.PLUS_MINUS_AREA; // 加减分区域
			// Shows the clicked indicator's details for the plus/minus area, passing the
			// areaMarker param.
			IndicatorDetailUtils.showIndicatorDetailWithCoTask(entryGrid, view, indctrArea, areaMarker);
		}
	}

	/**
	 * 操作触发之前调用
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		AbstractOperate source = (AbstractOperate) args.getSource();
		String operateKey = source.getOperateKey();

		ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
		switch (operateKey) {
		case "save":

			// Only the option value "true" triggers recomputing the totals before saving.
			String backenSave = source.getOption().getVariableValue("BACKEN_SAVE", "false");// 后台保存时需要重新计算主表相应的分数

			if ("true".equals(backenSave)) {
				// 动作待办任务对象
				Object taskIdObj = this.getView().getFormShowParameter().getCustomParam("flowrutask");
				Long taskId = (Long) taskIdObj;
				BigDecimal taskWeight = ObjEvaluationUtils.queryTaskWeight(this.getPageCache(), taskId);
				ObjEvaluationUtils.repeatCaluateSsr(this.getView(), taskWeight);// 重新计算总分
			}

			String mergeTaskCache = this.getView().getPageCache().get("mergeTaskCache");// 合并任务导入的指标进来的标识
			// When the merged-task flag is set, the standard save is always cancelled, even when
			// the merged params are empty and nothing is saved.
			if (!HRStringUtils.isEmpty(mergeTaskCache)) {// 代表合并任务导入的指标，保存至区域的时候，走另外逻辑
				FormShowParameter formShowParameter = this.getView().getFormShowParameter();

				DynamicObject addSubAreaRecordObj = this.getModel().getDataEntity(true);

				// 合并任务的ID集合
				String mergeTaskIdsStr = (String) formShowParameter.getCustomParam("mergedTaskIds");

				// 合并任务的指标记录
				String mergeTaskIndsStr = (String) formShowParameter.getCustomParam("mergedTaskInds");

				if (HRStringUtils.isNotEmpty(mergeTaskIdsStr) && HRStringUtils.isNotEmpty(mergeTaskIndsStr)) {
					List<Long> mergeTaskIds = JSON.parseObject(mergeTaskIdsStr, List.class);
					Map<Long, Map<Long, List<Long>>> mergeTaskInds = JSON.parseObject(mergeTaskIndsStr, Map.class);
					// 批量保存
					APP_SERVICE.saveMergeAddSubAreaRecord(addSubAreaRecordObj);
					// 刷新分录
					this.getView().updateView("entryentity");
					setNotEditRowOfCross();// 部分合并指标不可编辑

					IFormView parentView = this.getView().getParentView();
					// 发送刷新动作事件
					parentView.sendFormAction(this.getView());
				}
				// Cancelled because the service has already handled the save.
				args.setCancel(true);
				return;
			}

			// 保存之前反写对应record记录的修改时间
			DynamicObject dataEntity = this.getModel().getDataEntity(true);
			DynamicObjectCollection recordEntry = dataEntity.getDynamicObjectCollection("entryentity");
			if (recordEntry != null) {
				// One timestamp is shared by all rows; marking each row dirty makes the save
				// include it even if nothing else changed.
				Date currDate = new Date();
				for (int i = 0; i < recordEntry.size(); i++) {
					DynamicObject dynamicObject = recordEntry.get(i);
					dynamicObject.set("indmodifytime", currDate);// 反写指标修改时间
					dynamicObject.set("datacreatetime", currDate);// 反写单据保存时间
					dynamicObject.set("areaconfentity", "epa_plusminusconf");// 标识此区域记录

					dynamicObject.getDataEntityState().setDirty(true);// 修改单据
				}
			}

			// 单据状态
			OperationStatus status = this.getView().getFormShowParameter().getStatus();
			if (OperationStatus.EDIT == status) {
				Long pkValue = (Long) this.getView().getModel().getDataEntity().getPkValue();

				// In EDIT status with no primary key (null or 0): if a record already exists for
				// this task and area, it is deleted, this entity is saved through the service, and
				// the platform save is cancelled. This keeps one record per task and area;
				// otherwise the normal save proceeds.
				if (pkValue == null || 0 == pkValue) {// 保存的时候，指定任务+指定区域，只能有一条数据记录
					Long areaId = (Long) this.getView().getFormShowParameter().getCustomParam("area");
					Long taskId = (Long) this.getView().getFormShowParameter().getCustomParam("flowrutask");
					if (APP_SERVICE.isExistsAreaRecordByTaskAndAreaId(taskId, areaId, AssessRuleConstants.PLUS_MINUS_AREA_PK)) {

						APP_SERVICE.deleteAreaRecordByTaskAndAreaId(taskId, areaId, AssessRuleConstants.PLUS_MINUS_AREA_PK);// 删除区域记录
						APP_SERVICE.saveAreaRecord(dataEntity, AssessRuleConstants.PLUS_MINUS_AREA_PK);// 保存真正区域记录

						args.setCancel(true);
					}
				}
			}

			break;
		default:
			break;
		}

	}

	/**
	 * 缓存区域总分
	 */
	private void cacheSsrData() {
		BigDecimal ssr = this.getModel().getDataEntity().getBigDecimal("ssr");
		// A null total is cached as an empty string under both keys.
		String ssrStr = ssr == null ? "" : ssr.toPlainString();

		this.getView().getPageCache().put("SSR_SCORE_AFTERBING", ssrStr);
		this.getView().getPageCache().put("ssrCacheValue", ssrStr);
	}

}
