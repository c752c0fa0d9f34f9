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
import kd.bos.entity.report.CellStyle;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginFilter;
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
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.evaluating.ActEvalObjDetailApplicationService;
import kd.opmc.epa.business.domain.evaluating.entity.ActEvalIndFieldItemTipsDto;
import kd.opmc.epa.business.domain.evaluating.entity.ActEvalIndFieldTipsDto;
import kd.opmc.epa.business.domain.evaluating.extpoint.impl.ValidateScoreExtPluginImpl;
import kd.opmc.epa.business.utils.ActivityNoEvalCalUtils;
import kd.opmc.epa.business.utils.EvaluteDrawEntryEntityUtils;
import kd.opmc.epa.business.utils.NumberValidateUtils;
import kd.opmc.epa.business.utils.ObjEvaluationUtils;
import kd.opmc.epa.common.enums.activitymanage.AreaRegEnum;
import kd.opmc.epa.common.enums.assessrule.AdjustTypeEnum;
import kd.opmc.epa.common.enums.assessrule.EvaSumLimit;
import kd.opmc.epa.common.enums.assessrule.ScoreCalcWayEnum;
import kd.opmc.epa.formplugin.web.activitymanage.evaluate.utils.EvaluateUtil;
import kd.opmc.epa.formplugin.web.assessrule.areaedit.DrawAreaUtils;
import kd.opmc.epa.formplugin.web.utils.IndicatorDetailUtils;
import kd.sdk.opmc.epa.business.extpoint.ValidateScoreExtPlugin;
import kd.sdk.opmc.epa.business.extpoint.args.ValidateScoreEventArgs;

/**
 * 通用区域评估
 */
public final class GenAreaEvaluationEdit extends HRDataBaseEdit implements RowClickEventListener {
	private static final Log LOGGER = LogFactory.getLog(GenAreaEvaluationEdit.class);
	/**
	 * 指标描述区域类型为文本
	 */
	public static final String RAREAFIELDREG_CATEGORY_INDICATORDES = "10";
	// 区域名称
	public static final String AREATITLE = "areatitle";
	/**
	 * Key of the combo column that mirrors soe with per-row options; afterBindData turns off its
	 * sort and filter, and handlePackageDataEvent builds its option list row by row.
	 */
	public static final String SOECOMBO = "soecombo";

	/**
	 * 这里注册自定义控件
	 */
	@Override
	public void loadCustomControlMetas(LoadCustomControlMetasArgs args) {
		super.loadCustomControlMetas(args);

		// Every handler that needs the area config deserializes its own copy from this custom
		// parameter; nothing here keeps it in a field.
		FormShowParameter formShowParameter = (FormShowParameter) args.getSource();
		String confStr = (String) formShowParameter.getCustomParam("conf");
		DynamicObject conf = (DynamicObject) SerializationUtils.deSerializeFromBase64(confStr);
		// The collected description columns become the ignore list for customDrawArea; indctrname
		// is taken out so the indicator name column is never ignored.
		List<String> indicatorDesList = getIndcatorDetailField(conf);
		indicatorDesList.remove("indctrname");

		// 问题来了，什么情况下显示这个列呢？在开放汇总分数时
		boolean openReverse = ObjEvaluationUtils.isOpenAdjustScore(conf);

		// With adjustment open and scores summed, indctrscore is added to the ignore list as well;
		// any other calculation way leaves that column in the drawing.
		if (openReverse) {
			String scoreCalcWay = (String) formShowParameter.getCustomParam("scorecalcway");
			// 如果是求和，则指标得分应该参与分数计算
			if (ScoreCalcWayEnum.SUM.getValue().equals(scoreCalcWay)) {
				indicatorDesList.add("indctrscore");
			}
		}

		String[] ignoreFields = indicatorDesList.toArray(new String[0]);
		// 加载自定义控件元数据
		EvaluteDrawEntryEntityUtils.customDrawArea(args, ignoreFields);
	}

	@Override
	public void initialize() {
		super.initialize();
		// Registering the package-data listener here, before any row is packed, lets
		// handlePackageDataEvent supply each row's own soecombo options.
		EntryGrid entryGrid = (EntryGrid) this.getView().getControl("entryentity");
		// 增加下拉框动态数据包设置监听
		entryGrid.addPackageDataListener(this::handlePackageDataEvent);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		IFormView view = this.getView();
		EvaluateUtil.setInitEntry(view);
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		String confStr = (String) formShowParameter.getCustomParam("conf");
		DynamicObject conf = (DynamicObject) SerializationUtils.deSerializeFromBase64(confStr);
		// updateNotAllowEvalSoeNull2Zero may query the config by confid here, since afterBindData,
		// which caches IS_ALLOW_EVAL_AREA, has not run yet; the page is then marked as first load.
		updateNotAllowEvalSoeNull2Zero();
		// 标记当前为首次加载
        view.getPageCache().put("isFirstLoad", "true");

	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);

		IFormView view = this.getView();
		// Turns the binding-data flag on; afterBindData turns it off in its finally block, so the
		// flag covers the whole bind even when afterBindData throws.
		ObjEvaluationUtils.cacheBindingData(view, true);
		EvaluateUtil.setInitFields(view);
		EvaluateUtil.setInitMergeIndicators(view);
		EvaluateUtil.processIndsWithData(view);

	}

	@Override
	public void afterBindData(EventObject e) {
		IFormView view = this.getView();
		// All bind steps run inside try so a failure is logged and rethrown while the binding flag
		// is still cleared.
		try {
			super.afterBindData(e);
			freezeEntryCol();

			IClientViewProxy clientViewProxy = view.getService(IClientViewProxy.class);
			// Marks soecombo as having dynamic options, so the per-row lists built in
			// handlePackageDataEvent are used for that column.
			clientViewProxy.invokeControlMethod("entryentity", "setColEditorProp",
					new Object[] { "soecombo", "isDynamicOption", true });

			EntryGrid grid = view.getControl(("entryentity"));
			// 设置排序功能不启用
			grid.setColumnProperty(SOECOMBO, "sort", false);
			grid.setColumnProperty(SOECOMBO, "filter", false);

			view.getPageCache().put("BOS.setRowDataByNumberAutoAddRow", "false");
			// 获取自定义参数
			FormShowParameter formShowParameter = view.getFormShowParameter();
			String confStr = (String) formShowParameter.getCustomParam("conf");
			DynamicObject conf = (DynamicObject) SerializationUtils.deSerializeFromBase64(confStr);

			// isPartInStr reflects ispartin only when the area may be evaluated; when isalloweval
			// is false it is "false" whatever ispartin holds.
			boolean isPartIn = conf.getBoolean("ispartin");
			boolean isAllowEval = conf.getBoolean("isalloweval");

			// 如果不允许评估，则不用看是否勾选参与
			if (!isAllowEval) {
				view.getPageCache().put("isPartInStr", "false");
			} else {
				view.getPageCache().put("isPartInStr", String.valueOf(isPartIn));
			}
			// 区域名称
			String areaName = conf.getString("areacustname");
			// IS_ALLOW_EVAL_AREA is cached here for updateNotAllowEvalSoeNull2Zero, which
			// otherwise has to query the config by confid.
			view.getPageCache().put("IS_ALLOW_EVAL_AREA", String.valueOf(isAllowEval));
			view.getPageCache().put("areaCustomerName", areaName);

			// 设置相关字段的提示内容
			setConfigFieldInfo(conf);
			// 更新区域名称
			updateAndGetAreaName(conf);
			// 缓存指标是否都全是导入指标
			cacheIsAllImportIndicators(conf);

			// 问题来了，什么情况下显示这个列呢？在开放汇总分数时
			boolean openReverse = ObjEvaluationUtils.isOpenAdjustScore(conf);
			// This cache entry must be written before notEditImpIndicators below, because its call
			// to initAdjustCellColor(null) has only this flag to tell whether adjustment is open.
			view.getPageCache().put("openReverseCache", String.valueOf(openReverse));

			IDataModel model = this.getModel();
			// The score bar runs from the form score system's minscore to the bound area's
			// areascore; without a bound area maxareascore is not set here.
			model.setValue("minareascore", this.getScoreSystem().getBigDecimal("minscore"));
			DynamicObject areaDy = (DynamicObject) model.getDataEntity().get("area");
			if (areaDy != null) {
				model.setValue("maxareascore", areaDy.get("areascore"));
			}
			// 把单据上节点权重和角色权重读出来设置到单据上显示
			model.setValue("nodeweight", model.getDataEntity().get("flowrunode.nodeweight"));
			model.setValue("roleweight", model.getDataEntity().get("flowrurole.roleweight"));

			OperationStatus status = formShowParameter.getStatus();
			// 不可编辑时设置不可编辑
			view.setEnable(status == OperationStatus.VIEW ? Boolean.FALSE : Boolean.TRUE,
					new String[] { "entryentity" });
			// 把当前任务下所属的导入指标进行一个不可编辑
			notEditImpIndicators();
			// Order matters from here: changeWeightAndScore copies indicator values into the rows,
			// initBeforeAdjustVal fills beforeadjust, calculateAfterJustVal derives adjustval or
			// soe from it, and initAdjustCellColor colours soe by comparing the two.
			changeWeightAndScore();
			// 设置调整前分数的值
			initBeforeAdjustVal(conf);
			// 计算调整后的值 并设置调整后的值 这时候首先判断是否允许调整 若允许调整 则把所有行的调整前分数 和 调整分数加起来就是调整后的分数
			calculateAfterJustVal(conf);

			// 根据调整前的分数与调整后的分数设置量化结果颜色
			initAdjustCellColor(conf);
			EvaluateUtil.setColumnResizeMode(view);
			// 缓存总分的值 用于判断总分是否变了
			cacheSsrData();
			putTipsForSoe(conf);
			putTipsForAdjustVal(conf);

			// 设置ssr的提示信息
			showSsrTips(conf);
			// 设置不可编辑行
			setNotEditRowOfCross();

			// page_load_finished_key is set only when every earlier bind step completed without
			// throwing.
			view.getPageCache().put("page_load_finished_key", "true");

			// The entry starts expanded; click toggles these three controls between the two
			// states.
			view.setVisible(false, new String[] { "expandvector" });
			view.setVisible(true, new String[] { "entryentity", "collapsevector" });

			EvaluateUtil.renderPrepareForSoeCombo(view);

			// The task is passed Base64-serialized too; a rolled-back task keeps its stored
			// totals, while any other task has ssr and ssrec recomputed from the rows.
			DynamicObject flowRuTask = (DynamicObject) SerializationUtils
					.deSerializeFromBase64((String) formShowParameter.getCustomParam("task"));
			// 是否驳回任务
			boolean isRollBacked = flowRuTask.getBoolean("isrollbacked");

			// 进来之后算一下总分
			if (!isRollBacked) {
				// 不是驳回任务时重算总分
				model.beginInit();
				// 重算区域总分
				BigDecimal ssr = EvaluateUtil.calcAreaSSR(view);
				// Inside beginInit these writes do not reach propertyChanged, so its ssr case
				// (updateOse) is not run; updateView then pushes ssr and ssrec to the client.
				model.setValue("ssr", ssr);

				BigDecimal ssrec = EvaluateUtil.calcAreaSsrEc(view);
				model.setValue("ssrec", ssrec);
				model.endInit();
				view.updateView("ssr");
				view.updateView("ssrec");

				// When a parent view exists it is sent this form's actions so it reflects the
				// recalculated total.
				IFormView parentView = view.getParentView();
				if (parentView != null) {
					view.sendFormAction(parentView);
				}
			}
		} catch (Exception execp) {
			// The exception is logged and rethrown unchanged; the finally block still clears the
			// binding flag.
			LOGGER.error(execp.getMessage(), execp);
			throw execp;
		} finally {
			ObjEvaluationUtils.cacheBindingData(view, false);
		}
	}

	/**
	 * 缓存指标是否全部都是导入指标
	 * 
	 * @param conf
	 */
	private void cacheIsAllImportIndicators(DynamicObject conf) {
		// Compares row count with import-indicator count: 4 rows and 4 imported ids write "true",
		// 4 rows and 3 ids write "false". The flag is written only when the grandparent view is
		// the epa_actevalobj_eval_multi form, under a key suffixed with the config id.
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
		// entryEntity不为空才算
		List<Long> importIndicators = getImportIndicators();
		if (entryEntity != null && importIndicators != null) {
			// Two levels of parent view are required here; the flag lives in the grandparent's
			// page cache.
			IFormView parentViews = this.getView().getParentView().getParentView();
			String entityId = parentViews.getEntityId();
			// 只在合并时才会用得到这些值
			if (HRStringUtils.equals(entityId, "epa_actevalobj_eval_multi")) {
				String confId = conf.getString("id");
				// 如果指标和导入指标数量一样多，则证明都是导入指标
				if (entryEntity.size() == importIndicators.size()) {
					parentViews.getPageCache().put("isAllImportIndicators_" + confId, "true");
				} else {
					parentViews.getPageCache().put("isAllImportIndicators_" + confId, "false");
				}

			}

		}
	}

	/**
	 * 在交叉评估时某些行不允许进行修改
	 */
	private void setNotEditRowOfCross() {

		// Collects rows whose iscanedit is false, e.g. rows 1 and 3 of four give [1, 3], and locks
		// exactly those; when none qualify no lock call is made, so no existing lock is lifted
		// here.
		List<Integer> canNotEditIndexList = new ArrayList<>(10);
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
		if (entryEntity != null) {
			for (int i = 0; i < entryEntity.size(); i++) {
				DynamicObject entry = entryEntity.get(i);
				if (entry != null) {
					boolean crossCanEdit = entry.getBoolean("iscanedit");
					if (!crossCanEdit) {
						canNotEditIndexList.add(i);
					}
				}
			}
			if (!canNotEditIndexList.isEmpty()) {
				LOGGER.info("setNotEditRowOfCross canNotEditIndexList：{}", canNotEditIndexList.toString());
				// 锁定的行
				int[] notEditIndexArr = new int[canNotEditIndexList.size()];
				for (int i = 0; i < canNotEditIndexList.size(); i++) {
					notEditIndexArr[i] = canNotEditIndexList.get(i);
				}
				EntryGrid grid = this.getControl("entryentity");

				grid.setRowLock(true, notEditIndexArr);
			}

		}
	}

	/**
	 * 把当前任务下所属的导入指标进行一个不可编辑
	 */
	private void notEditImpIndicators() {

		EntryGrid grid = this.getControl("entryentity");
		// 导入指标列表
		List<Long> importIndicators = getImportIndicators();
		List<Integer> impRowIndexList = new ArrayList<>(10);
		if (importIndicators != null) {
			DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
			if (entryEntity != null) {
				for (int i = 0; i < entryEntity.size(); i++) {
					DynamicObject dynamicObject = entryEntity.get(i);
					if (dynamicObject != null) {
						long indicatorId = dynamicObject.getLong("indicator.id");
						if (indicatorId != 0 && importIndicators.contains(indicatorId)) {
							impRowIndexList.add(i);
						}
					}
				}

			}
		}
		if (!impRowIndexList.isEmpty()) {
			LOGGER.info("notEditImpIndicators {}", impRowIndexList.toString());
			// 锁定的行
			int[] rowsArr = new int[impRowIndexList.size()];
			for (int i = 0; i < impRowIndexList.size(); i++) {
				rowsArr[i] = impRowIndexList.get(i);
			}
			// Imported rows are both locked and given the grey background.
			grid.setRowLock(true, rowsArr);
			// 设置背景灰色
			grid.setRowBackcolor("#F5F5F5", rowsArr);
		}
		// Re-colours the soe cells afterwards; passing null makes initAdjustCellColor decide from
		// openReverseCache.
		initAdjustCellColor(null);

	}

	/**
	 * 计算调整后的值 并设置调整后的值 这时候首先判断是否允许调整 若允许调整 则把所有行的调整前分数 和 调整分数加起来就是调整后的分数
	 * 
	 * @param conf
	 */
	private void calculateAfterJustVal(DynamicObject conf) {
		// 首先判断是否允许调整
		boolean openReverse = ObjEvaluationUtils.isOpenAdjustScore(conf);
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		// 是否是驳回的任务
		DynamicObject flowRuTask = (DynamicObject) SerializationUtils
				.deSerializeFromBase64((String) formShowParameter.getCustomParam("task"));
		// For a rolled-back task the non-imported rows keep their stored values; imported rows are
		// always re-derived.
		boolean isRollBacked = flowRuTask.getBoolean("isrollbacked");

		if (openReverse) {
			DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
			if (entryEntity != null) {
				// 导入指标列表
				List<Long> importIndicators = getImportIndicators();
				for (DynamicObject entry : entryEntity) {
					DynamicObject indicator = entry.getDynamicObject("indicator");
					long indicatorId = entry.getLong("indicator.id");
					BigDecimal soe = entry.getBigDecimal("soe");
					// Imported rows keep their soe and get adjustval = soe − beforeadjust; for
					// example soe 92 and beforeadjust 100 give −8.
					if (indicatorId != 0 && importIndicators.contains(indicatorId)) {
						BigDecimal beforeAdjust = entry.getBigDecimal("beforeadjust");
						// 调整分 = 量化结果 - 调整前
						entry.set("adjustval", ActivityNoEvalCalUtils.subtract(soe, beforeAdjust));

					} else {
						BigDecimal beforeAdjust = entry.getBigDecimal("beforeadjust");
						// 如果不是驳回任务
						if (!isRollBacked) {
							// 量化结果为null时，量化结果=调整前 + 调整分
							if (soe == null) {
								BigDecimal adjustVal = getInitAdjustVal(conf, indicator);
								entry.set("adjustval", adjustVal);
								entry.set("soe", ActivityNoEvalCalUtils.add(beforeAdjust, adjustVal));
							} else {
								// When soe is present only adjustval is back-computed from it, so
								// the entered result is preserved.
								BigDecimal adjustVal = ActivityNoEvalCalUtils.subtract(soe, beforeAdjust);
								entry.set("adjustval", adjustVal);
							}
						}

					}
				}

				// The values were set directly on the row objects, so updateView is what sends
				// them to the grid.
				this.getView().updateView("entryentity");
			}
		}
	}

	/**
	 * 设置调整分的列提示 这时候首先判断是否允许调整 ，若允许 则看调整类型是正常 还是自定义 若是正常 评分范围 为上限到下限的范围 如果是自定义
	 * 则评分范围是每页指标里面的值
	 * 
	 * @param conf
	 */
	private void putTipsForAdjustVal(DynamicObject conf) {
		// 首先判断是否允许调整
		boolean openReverse = ObjEvaluationUtils.isOpenAdjustScore(conf);
		if (openReverse) {
			ActEvalIndFieldTipsDto actEvalIndFieldTipsDto = new ActEvalIndFieldTipsDto();
			String titleTips = ResManager.loadKDString("评分范围", "GenAreaEvaluationEdit_1", "opmc-epa-formplugin",
					new Object[0]);
			actEvalIndFieldTipsDto.setTitle(titleTips);
			// A missing adjusttype becomes an empty string, which matches neither branch and
			// leaves the item list of the tip unset.
			String adjustType = conf.getString("adjusttype") == null ? "" : conf.getString("adjusttype");
			if (AdjustTypeEnum.NORMAL.getValue().equals(adjustType)) {
				// NORMAL gives one line for all indicators from the config bounds, nulls read as
				// 0; lowerscore −5 and upperscore 5 give "[-5 ~ 5]" in the form's number scale.
				BigDecimal upperScore = conf.getBigDecimal("upperscore") == null ? BigDecimal.ZERO
						: conf.getBigDecimal("upperscore");
				BigDecimal lowerScore = conf.getBigDecimal("lowerscore") == null ? BigDecimal.ZERO
						: conf.getBigDecimal("lowerscore");
				upperScore = ObjEvaluationUtils.setScaleTypeOfFormSetting(this.getView(), upperScore);
				lowerScore = ObjEvaluationUtils.setScaleTypeOfFormSetting(this.getView(), lowerScore);
				List<ActEvalIndFieldItemTipsDto> fieldItemTipsDtos = new ArrayList<>(10);
				String msgTips = ResManager.loadKDString("所有指标评分范围", "GenAreaEvaluationEdit_2",
						"opmc-epa-formplugin", new Object[0]);
				ActEvalIndFieldItemTipsDto itemTipsDto = new ActEvalIndFieldItemTipsDto(msgTips,
						String.format("[%s ~ %s]", lowerScore.toPlainString(), upperScore.toPlainString()));
				fieldItemTipsDtos.add(itemTipsDto);
				actEvalIndFieldTipsDto.setActEvalIndFieldItemTipsList(fieldItemTipsDtos);

			}

			else if (AdjustTypeEnum.CUSTOM.getValue().equals(adjustType)) {
				// CUSTOM gives one line per row, named by its indicator and ranging over that
				// indicator's minevalscore to maxevalscore.
				DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
				List<ActEvalIndFieldItemTipsDto> actEvalIndFieldItemTipsDtos = new ArrayList<>(10);
				for (DynamicObject dynamicObject : entryEntity) {
					BigDecimal maxEvalScore = dynamicObject.getBigDecimal("indicator.maxevalscore") == null
							? BigDecimal.ZERO
							: dynamicObject.getBigDecimal("indicator.maxevalscore");
					BigDecimal minEvalScore = dynamicObject.getBigDecimal("indicator.minevalscore") == null
							? BigDecimal.ZERO
							: dynamicObject.getBigDecimal("indicator.minevalscore");
					String name = dynamicObject.getString("indicator.indctrname");
					maxEvalScore = ObjEvaluationUtils.setScaleTypeOfFormSetting(this.getView(), maxEvalScore);
					minEvalScore = ObjEvaluationUtils.setScaleTypeOfFormSetting(this.getView(), minEvalScore);
					ActEvalIndFieldItemTipsDto actEvalIndFieldItemTipsDto = new ActEvalIndFieldItemTipsDto(name,
							String.format("[%s ~ %s]", minEvalScore.toPlainString(), maxEvalScore.toPlainString()));
					actEvalIndFieldItemTipsDtos.add(actEvalIndFieldItemTipsDto);
				}
				actEvalIndFieldTipsDto.setActEvalIndFieldItemTipsList(actEvalIndFieldItemTipsDtos);
			}
			// The tip is also cached as JSON under adjustScoreTips before being attached to the
			// adjustval column.
			this.getView().getPageCache().put("adjustScoreTips", JSON.toJSONString(actEvalIndFieldTipsDto));
			setFieldTips(actEvalIndFieldTipsDto, "adjustval");
		}
	}

	/**
	 * 设置调整前分数的值
	 * 
	 * @param conf
	 */
	public void initBeforeAdjustVal(DynamicObject conf) {
		boolean openReverse = ObjEvaluationUtils.isOpenAdjustScore(conf);
		if (openReverse) {
			String scoreCalcWay = (String) this.getView().getFormShowParameter().getCustomParam("scorecalcway");
			// 加权或算术平均加权
			if (ScoreCalcWayEnum.WEIGHT.getValue().equals(scoreCalcWay)
					|| ScoreCalcWayEnum.AVG_WEIGHT.getValue().equals(scoreCalcWay)) {
				long scoreSystemId = ObjEvaluationUtils.getAreaScoreSystemId(conf);
				if (!ObjEvaluationUtils.isConsistentWithArea(this.getView(), scoreSystemId)) {
					// 取通用区域的分数系统的最大分
					DynamicObject areaScoreSystem = conf.getDynamicObject("scoresystem");
					// When the area config has no score system, beforeadjust keeps whatever value
					// it had.
					if (areaScoreSystem != null) {
						BigDecimal areaMaxScore = areaScoreSystem.getBigDecimal("maxscore");
						this.setBeforeAdjustVal(areaMaxScore);
					}
				} else {
					DynamicObject scoreSystem = this.getScoreSystem();
					BigDecimal formMaxScore = scoreSystem.getBigDecimal("maxscore");
					this.setBeforeAdjustVal(formMaxScore);
				}

			} else {
				// 如果不是加权，则取指标自身的得分
				DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
				if (entryEntity != null) {
					for (DynamicObject entry : entryEntity) {
						if (entry == null) {
							continue;
						}
						DynamicObject indicator = entry.getDynamicObject("indicator");
						if (indicator != null) {
							BigDecimal indctrScore = indicator.getBigDecimal("indctrscore");
							entry.set("beforeadjust", indctrScore);
						}
					}
					this.getView().updateView("entryentity");
				}
			}
		}
	}

	/**
	 * 把调整前分数每行设置为同一个值
	 * 
	 * @param val
	 */
	public void setBeforeAdjustVal(BigDecimal val) {
		// Writes directly to each row object, skipping null rows, and refreshes the grid once; a
		// null val clears every row.
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
		if (entryEntity != null) {
			for (DynamicObject dynamicObject : entryEntity) {
				if (dynamicObject == null) {
					continue;
				}
				dynamicObject.set("beforeadjust", val);
			}
			this.getView().updateView("entryentity");
		}
	}

	/**
	 * 指标列表中的权重、总分取指标上的值，为空时取0
	 */
	private void changeWeightAndScore() {
		// Copies the indicator's weight and indctrscore into the row as plain strings without
		// trailing zeros, e.g. 25.00 becomes "25"; a missing value becomes "0".
		DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
		for (DynamicObject dynamicObject : entryEntity) {
			if (dynamicObject == null) {
				continue;
			}
			DynamicObject indicator = dynamicObject.getDynamicObject("indicator");
			if (indicator != null) {
				BigDecimal weight = indicator.getBigDecimal("weight") == null ? BigDecimal.ZERO
						: indicator.getBigDecimal("weight");
				BigDecimal indctrScore = indicator.getBigDecimal("indctrscore") == null ? BigDecimal.ZERO
						: indicator.getBigDecimal("indctrscore");
				dynamicObject.set("weight", weight.stripTrailingZeros().toPlainString());
				dynamicObject.set("indctrscore", indctrScore.stripTrailingZeros().toPlainString());
			}
		}
		this.getView().updateView("entryentity");
	}

	/**
	 * 设置相关字段的提示内容
	 */
	private void setConfigFieldInfo(DynamicObject conf) {
		// Builds the title text and hover tip first; ssr and ssrec then receive the control
		// metadata from DrawAreaUtils.getPcScItemMap.
		String areaName = updateAndGetAreaName(conf);
		// 区域名称的提示
		setTisForAreaTitle(conf, areaName);
		// 更新pc端的文本框内容
		this.getView().updateControlMetadata("ssr",
				DrawAreaUtils.getPcScItemMap(this.getView().getFormShowParameter()));
		this.getView().updateControlMetadata("ssrec",
				DrawAreaUtils.getPcScItemMap(this.getView().getFormShowParameter()));
		// Score-related panels are shown only when the area allows evaluation.
		boolean isAllowEval = conf.getBoolean("isalloweval");
		this.getView().setVisible(isAllowEval, new String[] { "ssrap", "areascoreap", "noderoleap", "ssrecap" });

	}

	/**
	 * Shows ssrtipslabellap only under WEIGHT when the area's score system differs from the
	 * form's; every other case hides it.
	 */
	public void showSsrTips(DynamicObject conf) {
		String scoreCalcWay = (String) this.getView().getFormShowParameter().getCustomParam("scorecalcway");
		// 加权
		if (ScoreCalcWayEnum.WEIGHT.getValue().equals(scoreCalcWay)) {
			long scoreSystemId = ObjEvaluationUtils.getAreaScoreSystemId(conf);
			// 区域分制与考评分制不一致时显示提示
			if (!ObjEvaluationUtils.isConsistentWithArea(this.getView(), scoreSystemId)) {
				this.getView().setVisible(true, new String[] { "ssrtipslabellap" });
			} else {
				this.getView().setVisible(false, new String[] { "ssrtipslabellap" });
			}
		} else {
			this.getView().setVisible(false, new String[] { "ssrtipslabellap" });
		}
	}

	/**
	 * 区域名称的提示
	 * 
	 * @param conf
	 * @param areaName
	 */
	public void setTisForAreaTitle(DynamicObject conf, String areaName) {
		// Collects up to two tip lines, the config description and, under WEIGHT with a differing
		// area score system, that system's name, joined by a newline when both exist; when both
		// are blank no tip is added.
		boolean isShowTips = false;
		StringBuilder tipsBuilder = new StringBuilder();
		// 取通用区域的描述
		String description = conf.getString("description");
		if (!HRStringUtils.isBlank(description)) {
			isShowTips = true;
			String descTit = ResManager.loadKDString("描述：", "GenAreaEvaluationEdit_3", "opmc-epa-formplugin",
					new Object[0]);
			tipsBuilder.append(descTit).append(description);

		}
		// The title text is cached under genAreaTitleCacheKey whether or not a tip is shown.
		this.getView().getPageCache().put("genAreaTitleCacheKey", areaName);
		String scoreCalcWay = (String) this.getView().getFormShowParameter().getCustomParam("scorecalcway");
		// 区域分制仅在按加权评分时候有提示
		if (ScoreCalcWayEnum.WEIGHT.getValue().equals(scoreCalcWay)) {
			long scoreSystemId = ObjEvaluationUtils.getAreaScoreSystemId(conf);
			// 区域分制与考评分制不一致时提示区域分制
			if (!ObjEvaluationUtils.isConsistentWithArea(this.getView(), scoreSystemId)) {
				String scoreSystemName = conf.getString("scoresystem.name");
				if (!HRStringUtils.isBlank(scoreSystemName)) {
					isShowTips = true;
					String descTit = ResManager.loadKDString("区域分制：", "GenAreaEvaluationEdit_4",
							"opmc-epa-formplugin", new Object[0]);

					if (tipsBuilder != null && !HRStringUtils.isBlank(tipsBuilder.toString())) {
						tipsBuilder.append("\n");
					}
					tipsBuilder.append(descTit).append(scoreSystemName);
				}
			}
		}
		if (isShowTips) {
			Tips tips = new Tips();
			tips.setTriggerType("hover");
			tips.setType("text");
			tips.setIconClassName("kdfont kdfont-guanlianxinxi");
			tips.setContent(new LocaleString(tipsBuilder.toString()));
			tips.setPlace("right");
			Label titleLable = this.getView().getControl(AREATITLE);
			titleLable.addTips(tips);
		}
	}

	/**
	 * 更新区域名称
	 * 
	 * @param conf
	 */
	public String updateAndGetAreaName(DynamicObject conf) {
		// Starts from areacustname and, outside cross evaluation, appends a suffix: under WEIGHT
		// with weightDisplay "display" the instance's areaweight, so 30.00 gives "Name(30%)";
		// under SUM its areascore, so 20.0 gives "Name(20)". The text is set on the label and
		// returned.
		Label titleLable = this.getView().getControl(AREATITLE);
		String areaCustName = conf.getString("areacustname");
		StringBuilder areaNameBuilder = new StringBuilder();
		areaNameBuilder.append(areaCustName);

		if (!isCrossEval()) {// 交叉评估时不在区域名称上显示区域权重
			// 如果是加权，显示区域权重
			String scoreCalcWay = (String) this.getView().getFormShowParameter().getCustomParam("scorecalcway");
			String weightDisplay = (String) this.getView().getFormShowParameter().getCustomParam("weightDisplay");
			if (ScoreCalcWayEnum.WEIGHT.getValue().equals(scoreCalcWay)
					&& "display".equals(weightDisplay)) {
				DynamicObject genAreaIns = ObjEvaluationUtils.getObjGenAreaIns(this.getView());
				if (genAreaIns != null) {
					BigDecimal areaWeight = genAreaIns.getBigDecimal("areaweight");
					if (areaWeight != null) {
						String plainString = areaWeight.stripTrailingZeros().toPlainString();
						areaNameBuilder.append('(').append(plainString).append('%').append(')');
					}
				}
			} else if (ScoreCalcWayEnum.SUM.getValue().equals(scoreCalcWay)) {
				// 如果是求和求值的话，显示区域得分
				DynamicObject genAreaIns = ObjEvaluationUtils.getObjGenAreaIns(this.getView());
				if (genAreaIns != null) {
					BigDecimal areascore = genAreaIns.getBigDecimal("areascore");
					if (areascore != null) {
						String plainString = areascore.stripTrailingZeros().toPlainString();
						areaNameBuilder.append('(').append(plainString).append(')');
					}
				}
			}
		}

		String areaName = areaNameBuilder.toString();
		titleLable.setText(areaName);
		return areaName;
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		IFormView view = this.getView();
		String name = e.getProperty().getName();
		// Only the first entry of the change set is handled.
		ChangeData changeData = e.getChangeSet()[0];
		switch (name) {
		case "soe": // 量化结果
			// After any soe edit the imported rows are locked again and the soe colours refreshed.
			doSoeChangeEvent(changeData);
			// 设置导入指标的soe不可编辑
			notEditImpIndicators();
			break;
		case "soecombo":
			// A soecombo choice writes its number back to soe, which raises the soe case in turn;
			// a blank choice clears soe.
			String soeComboVal = (String)changeData.getNewValue();
			int rowIndex = changeData.getRowIndex();
			if (soeComboVal == null || HRStringUtils.isBlank(soeComboVal)) {
				this.getModel().setValue("soe", null, rowIndex);
			} else {
				// 关联该下拉框的文本框的soe，也需要设置
				this.getModel().setValue("soe", new BigDecimal(soeComboVal), rowIndex);
			}
			break;
		case "qualityres": // 标准答案
			NumberValidateUtils.opValidateEntryQualityRes(this.getView(), changeData);
			break;
		// 更新ose
		case "ssr":
			EvaluateUtil.updateOse(view);
			break;
		case "adjustval":
			// An adjustval edit re-derives soe, then both the import locks and the
			// cross-evaluation locks are reapplied.
			doAdjustValChangeEvent(changeData);
			// 设置导入指标的量化结果和调整分不可编辑
			notEditImpIndicators();
			setNotEditRowOfCross();
			break;
		default:
			break;
		}
	}

	/**
	 * 开放调整时，根据调整前分数与量化结果设置量化结果单元格的颜色
	 * 
	 * @param conf
	 */
	private void initAdjustCellColor(DynamicObject conf) {
		// With a null conf, the flag cached in openReverseCache can only switch colouring on,
		// never off.
		boolean openReverse = ObjEvaluationUtils.isOpenAdjustScore(conf);
		// 这时候说明是从其他方法调这个方法
		if (conf == null) {
			// 取出设置的开放调整标志 判断是否打开
			String openReverseStr = this.getView().getPageCache().get("openReverseCache");
			if ("true".equals(openReverseStr)) {
				openReverse = true;
			}
		}

		if (openReverse) {
			this.getView().getPageCache().put("openReverseCache", String.valueOf(openReverse));

			EntryGrid grid = this.getControl("entryentity");
			List<CellStyle> cellStyles = new ArrayList<>(10);
			DynamicObjectCollection entity = this.getModel().getEntryEntity("entryentity");
			if (entity != null) {
				// 遍历行实体 并且设置样式
				for (int i = 0; i < entity.size(); i++) {
					DynamicObject rowObj = entity.get(i);
					if (rowObj != null) {
						BigDecimal beforeAdjust = rowObj.getBigDecimal("beforeadjust");
						BigDecimal soe = rowObj.getBigDecimal("soe");
						cellStyles.add(adjustCellStyle(i, beforeAdjust, soe));
					}
				}
				if (!cellStyles.isEmpty()) {// 有样式才去设置
					grid.setCellStyle(cellStyles);
				}
			}
		}
	}

	/**
	 * Compares soe with beforeadjust: beforeadjust 80 and soe 75 is a deduction and gets #D80C1E,
	 * soe 85 is an addition and gets #19994D; equal values or a null on either side leave the
	 * foreground colour unset.
	 */
	private CellStyle adjustCellStyle(int rowIndex, BigDecimal beforeAdjust, BigDecimal soe) {
		CellStyle cellStyle = new CellStyle();
		cellStyle.setFieldKey("soe");
		cellStyle.setRow(rowIndex);
		if (beforeAdjust != null && soe != null) {
			// 调整前大于量化结果，也即减分，色号：D80C1E
			if (beforeAdjust.compareTo(soe) > 0) {
				cellStyle.setForeColor("#D80C1E");
				// 加分字体：19994D
			} else if (beforeAdjust.compareTo(soe) < 0) {
				cellStyle.setForeColor("#19994D");
			}
		}
		return cellStyle;
	}

	/**
	 * 调整分发生变化事件 1.校验输入的合法性 2.重新估算分值 3.重新算一下总分条
	 * 
	 * @param changeData
	 */
	private void doAdjustValChangeEvent(ChangeData changeData) {
		// 要先判断输入是否合法
		boolean pass = this.validDateAdjustVal(changeData);
		if (pass) {
			// 拿到调整分
			BigDecimal adjustVal = (BigDecimal) changeData.getNewValue();
			// 获取调整前分数
			BigDecimal beforeAdjustVal = (BigDecimal) this.getView().getModel().getValue("beforeadjust",
					changeData.getRowIndex());
			this.setAfterAdjustValAndSetCellStyle(beforeAdjustVal, adjustVal, changeData.getRowIndex());
		}
	}

	/**
	 * 设置调整后的值 或者 当行映射的字段都应该改变样式等
	 * 
	 * @param beforeAdjustVal
	 * @param adjustVal
	 * @param rowIndex
	 */
	public void setAfterAdjustValAndSetCellStyle(BigDecimal beforeAdjustVal, BigDecimal adjustVal, int rowIndex) {
		BigDecimal newSoe;

		// 调整后的值 为调整前的分数 + 调整分
		newSoe = ActivityNoEvalCalUtils.add(beforeAdjustVal, adjustVal);
		// 而这时候调整后的量化结果应该为 调整前的分数 + 调整分
		this.getModel().beginInit();
		this.getView().getModel().setValue("soe", newSoe, rowIndex);
		this.getModel().endInit();
		this.getView().updateView("entryentity", rowIndex);
		try {
			// The epa app-cache flag keyed by the parent page id is set to "true" while the total
			// is recalculated with the task weight; the cross-evaluation branch passes false and
			// resets the flag right after.
			String parentPageId = this.getView().getParentView().getPageId();
			IHRAppCache epaCache = HRAppCache.get("epa");
			epaCache.put(ObjEvaluationUtils.getCalculateKey(parentPageId), "true");
			// 重算区域总分
			Long taskId = (Long) this.getView().getFormShowParameter().getCustomParam("flowrutask");
			ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
			if (isCrossEval()) {
				ObjEvaluationUtils.calculateSSR(this.getView(), APP_SERVICE.queryTaskWeight(taskId), false);
				epaCache.put(ObjEvaluationUtils.getCalculateKey(parentPageId), "false");
			} else {
				ObjEvaluationUtils.calculateSSR(this.getView(), APP_SERVICE.queryTaskWeight(taskId), true);
			}
		} catch (Exception ee) {
			// On failure the flag is reset to "false" and the error rethrown as a KDBizException,
			// so the cell colour below is not applied.
			LOGGER.error(ee.getMessage(), ee);
			String parentPageId = this.getView().getParentView().getPageId();
			IHRAppCache epaCache = HRAppCache.get("epa");
			epaCache.put(ObjEvaluationUtils.getCalculateKey(parentPageId), "false");
			throw new KDBizException(ee, BosErrorCode.systemError);
		}
		// Only the edited row's soe style is sent.
		List<CellStyle> cellStyles = new ArrayList<>(10);
		CellStyle cellStyle = adjustCellStyle(rowIndex, beforeAdjustVal, newSoe);
		cellStyles.add(cellStyle);
		EntryGrid grid = this.getControl("entryentity");
		grid.setCellStyle(cellStyles);
	}

	/**
	 * 缓存总分数据
	 */
	private void cacheSsrData() {
		BigDecimal ssr = getModel().getDataEntity().getBigDecimal("ssr");
		// A null total is cached as an empty string in both keys.
		String ssrStr = ssr == null ? "" : ssr.toPlainString();
		// 缓存总分
		getView().getPageCache().put("SSR_SCORE_AFTERBING", ssrStr);
		// copy一份，用于比较数据是否有变化
		this.getView().getPageCache().put("ssrCacheValue", ssrStr);
	}

	/**
	 * 是否需要验证分数
	 * 
	 * @param view
	 * @return
	 */
	public boolean isValidateScore(IFormView view) {
		// Starts with validation on; onValidateScore on the ValidateScoreExtPlugin extension
		// point, reached through a proxy created with ValidateScoreExtPluginImpl, may switch it
		// off, and the remaining flag is returned. When off, the adjustment and score range checks
		// accept any value.
		ValidateScoreEventArgs args = new ValidateScoreEventArgs();
		// 事件对象
		args.setView(view);
		// 赋值-自定义处理方式
		args.setValidateScore(true);
		HRPluginProxy<ValidateScoreExtPlugin> proxy = HRPlugInProxyFactory.create(new ValidateScoreExtPluginImpl(),
				ValidateScoreExtPlugin.class,
				"kd.sdk.opmc.epa.business.extpoint.ValidateScoreExtPlugin#onValidateScore", (PluginFilter) null);
		proxy.callReplaceIfPresent((dao) -> {
			dao.onValidateScore(args);
			return null;
		});
		return args.isValidateScore();
	}

	/**
	 * 估算的调整分值有效性校验 校验其范围是否合法 不合法则提示并重置为调整分的初始值
	 * 
	 * @param changeData
	 * @return
	 */
	public boolean validDateAdjustVal(ChangeData changeData) {
		// 校验是否开启验证分数
		if (!isValidateScore(this.getView())) {
			return true;
		}

		BigDecimal newScore = (BigDecimal) changeData.getNewValue();
		// Reloads the config by confid, 0 when absent, instead of using the serialized copy; when
		// none is found or adjusttype matches neither NORMAL nor CUSTOM, the value is accepted.
		Long confId = this.getView().getFormShowParameter().getCustomParam("confid") == null ? 0L
				: (Long) this.getView().getFormShowParameter().getCustomParam("confid");
		AssessActivityApplicationService ACTIVITY_SERVICE = new AssessActivityApplicationService();
		DynamicObject conf = ACTIVITY_SERVICE.queryNormalConfigByPk(confId);
		if (conf != null) {
			String adjustType = conf.getString("adjusttype") == null ? "" : conf.getString("adjusttype");
			// 如果是正常
			if (AdjustTypeEnum.NORMAL.getValue().equals(adjustType)) {
				BigDecimal lowerScore = conf.getBigDecimal("lowerscore") == null ? BigDecimal.ZERO
						: conf.getBigDecimal("lowerscore");
				BigDecimal upperScore = conf.getBigDecimal("upperscore") == null ? BigDecimal.ZERO
						: conf.getBigDecimal("upperscore");
				// 分数不合法
				if (newScore == null || newScore.compareTo(lowerScore) < 0 || newScore.compareTo(upperScore) > 0) {
					lowerScore = ObjEvaluationUtils.setScaleTypeOfFormSetting(this.getView(), lowerScore);
					upperScore = ObjEvaluationUtils.setScaleTypeOfFormSetting(this.getView(), upperScore);
					this.getView().showTipNotification(ResManager.loadKDString("评分范围：{0}~{1}。", "GenAreaEvaluationEdit_5",
							"opmc-epa-formplugin", new Object[] { lowerScore.toPlainString(), upperScore.toPlainString() }));
					// 直接将这时的值设置为默认值
					DynamicObject entryRowEntity = this.getView().getModel()
							.getEntryRowEntity("entryentity", changeData.getRowIndex());
					DynamicObject indicator = entryRowEntity.getDynamicObject("indicator");
					BigDecimal initAdjustVal = getInitAdjustVal(conf, indicator);
					this.getModel().beginInit();
					this.getView().getModel().setValue("adjustval", initAdjustVal, changeData.getRowIndex());
					this.getModel().endInit();
					// 获取调整前分数
					BigDecimal beforeAdjustVal = (BigDecimal) this.getView().getModel().getValue("beforeadjust",
							changeData.getRowIndex());
					this.setAfterAdjustValAndSetCellStyle(beforeAdjustVal, initAdjustVal, changeData.getRowIndex());
					return false;
				} else {
					return true;
				}
			} else if (AdjustTypeEnum.CUSTOM.getValue().equals(adjustType)) {
				// CUSTOM checks the row indicator's minevalscore to maxevalscore and otherwise
				// behaves the same as NORMAL.
				DynamicObject entryRowEntity = this.getView().getModel()
						.getEntryRowEntity("entryentity", changeData.getRowIndex());
				// 获取指标的最小分和最大分
				BigDecimal maxevalScore = entryRowEntity.getBigDecimal("indicator.maxevalscore") == null
						? BigDecimal.ZERO
						: entryRowEntity.getBigDecimal("indicator.maxevalscore");
				BigDecimal minevalScore = entryRowEntity.getBigDecimal("indicator.minevalscore") == null
						? BigDecimal.ZERO
						: entryRowEntity.getBigDecimal("indicator.minevalscore");
				// 分数不合法
				if (newScore == null || newScore.compareTo(minevalScore) < 0 || newScore.compareTo(maxevalScore) > 0) {
					minevalScore = ObjEvaluationUtils.setScaleTypeOfFormSetting(this.getView(), minevalScore);
					maxevalScore = ObjEvaluationUtils.setScaleTypeOfFormSetting(this.getView(), maxevalScore);
					this.getView().showTipNotification(ResManager.loadKDString("评分范围：{0}~{1}。", "GenAreaEvaluationEdit_5",
							"opmc-epa-formplugin", new Object[] { minevalScore.toPlainString(), maxevalScore.toPlainString() }));
					// 直接将这时的值设置为默认值
					DynamicObject indicator = entryRowEntity.getDynamicObject("indicator");
					BigDecimal initAdjustVal = getInitAdjustVal(conf, indicator);
					this.getModel().beginInit();
					this.getView().getModel().setValue("adjustval", initAdjustVal, changeData.getRowIndex());
					this.getModel().endInit();
					// 获取调整前分数
					BigDecimal beforeAdjustVal = (BigDecimal) this.getView().getModel().getValue("beforeadjust",
							changeData.getRowIndex());
					this.setAfterAdjustValAndSetCellStyle(beforeAdjustVal, initAdjustVal, changeData.getRowIndex());
					return false;
				} else {
					return true;
				}
			}
		}
		return true;
	}

	/**
	 * @param lowerScore
	 * @param upperScore
	 * @return 获取调整分的初始值
	 */
	public BigDecimal getInitAdjustVal(BigDecimal lowerScore, BigDecimal upperScore) {
		// Null bounds are read as 0. When the range contains 0 the default is 0 (−5 to 5 gives 0);
		// otherwise it is the upper bound, so 2 to 8 gives 8 and −10 to −2 gives −2.
		if (lowerScore == null) {
			lowerScore = BigDecimal.ZERO;
		}
		if (upperScore == null) {
			upperScore = BigDecimal.ZERO;
		}
		if (BigDecimal.ZERO.compareTo(lowerScore) >= 0 && upperScore.compareTo(BigDecimal.ZERO) >= 0) {
			return BigDecimal.ZERO;
		} else {
			return upperScore;
		}

	}

	/**
	 * 是否开启了允许超额录入评分
	 * 
	 * @return
	 */
	private boolean isTurnOnOverLimit() {
		// True only when evasumlimit equals APPOINT_SUM_LIMIT; a missing parameter gives false.
		String evasumlimit = (String) this.getView().getFormShowParameter().getCustomParam("evasumlimit");
		if (EvaSumLimit.APPOINT_SUM_LIMIT.getValue().equals(evasumlimit)) {
			return true;
		}
		return false;
	}

	/**
	 * 是否为区间汇总方式
	 */
	public boolean isIntervalArea() {
		// The config is queried on every call, but the answer comes from cachekey_evalmode once
		// isIntervalAreaFromConf has stored it.
		Long confId = (Long) this.getView().getFormShowParameter().getCustomParam("confid");
		AssessActivityApplicationService ACTIVITY_SERVICE = new AssessActivityApplicationService();
		DynamicObject conf = ACTIVITY_SERVICE.queryNormalConfigByPk(confId);
		return isIntervalAreaFromConf(conf);
	}

	/**
	 * 是否为区间汇总方式
	 * 
	 * @param conf 区域信息
	 * @return 返回的true则是区间汇总方式 false就不是
	 */
	public boolean isIntervalAreaFromConf(DynamicObject conf) {
		// 读缓存是否存在 存在就直接返回相关值
		String cacheEvalMode = this.getPageCache().get("cachekey_evalmode");
		// The first non-null config fixes the answer for the page: evalmode "20" stores "true",
		// anything else "false". A null conf returns false and caches nothing.
		if (!HRStringUtils.isBlank(cacheEvalMode)) {
			return "true".equals(cacheEvalMode);
		}
		boolean isOpen = false;

		if (conf != null) {
			String evalMode = conf.getString("evalmode"); // 评分汇总方式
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

	public void syncSoe2Combo(BigDecimal soe, int rowIndex) {
		  // The combo is kept only for interval-summary areas; soe is scaled with the form setting
		  // before being written, so the value matches the option values built in
		  // handlePackageDataEvent.
		  if (isIntervalArea()) {
	            if (soe == null) {
	                this.getModel().setValue("soecombo", null, rowIndex);
	            } else {
	                BigDecimal bigDecimal = ObjEvaluationUtils.setScaleTypeOfFormSetting(this.getView(), soe);
	                this.getModel().setValue("soecombo", bigDecimal.toPlainString(), rowIndex);
	            }
	        }
	}

	/**
	 * 对新的量化结果进行校验 是否在考评分制的最大最小分内
	 *
	 * @param changeData
	 */
	public boolean validDateSoeRange(ChangeData changeData) {
		Long confId = (Long) this.getView().getFormShowParameter().getCustomParam("confid");
		AssessActivityApplicationService ACTIVITY_SERVICE = new AssessActivityApplicationService();
		DynamicObject conf = ACTIVITY_SERVICE.queryNormalConfigByPk(confId);
		BigDecimal newScore = (BigDecimal) changeData.getNewValue();

		// 开放了汇总评分 则调整量化结果时 不需要 考评分制分数要求
		if (ObjEvaluationUtils.isOpenAdjustScore(conf)) {
			return true;
		}
		boolean isValid = false;
		String scoreCalcWay = (String) this.getView().getFormShowParameter().getCustomParam("scorecalcway");
		// 加权或算术平均加权
		if (ScoreCalcWayEnum.WEIGHT.getValue().equals(scoreCalcWay)
				|| ScoreCalcWayEnum.AVG_WEIGHT.getValue().equals(scoreCalcWay)) {
			boolean consistentWithArea = ObjEvaluationUtils.isConsistentWithArea(this.getView(),
					ObjEvaluationUtils.getAreaScoreSystemId(conf));
			int rowIndex = changeData.getRowIndex();
			BigDecimal newValue = (BigDecimal) changeData.getNewValue();
			// A cleared soe under WEIGHT or AVG_WEIGHT is refilled with the lower limit, e.g. 0
			// for a 0–100 system or 60 for 60–100; the null itself then passes isScoreValid.
			if (newValue == null) {
				BigDecimal defaultSoe = this.getLowLimitSoe(conf, consistentWithArea);
				this.getModel().setValue("soe", defaultSoe, rowIndex);
			}
			// The range is the form's score system when it matches the area's, otherwise the
			// area's own; with 0–100, entering 120 fails, shows the tip and has resetSoeData
			// replace soe.
			if (consistentWithArea) {
				isValid = checkScoreIsInScoreSystem(newScore, this.getScoreSystem());
				resetSoeData(conf, changeData, isValid);
			} else {
				// 取通用区域的分数系统
				DynamicObject areaScoreSystem = ACTIVITY_SERVICE
						.queryScoreSystemById(ObjEvaluationUtils.getAreaScoreSystemId(conf));
				isValid = checkScoreIsInScoreSystem(newScore, areaScoreSystem);
				resetSoeData(conf, changeData, isValid);
			}
		}
		// 求和
		else if (ScoreCalcWayEnum.SUM.getValue().equals(scoreCalcWay)) {
			// Under SUM the range is 0 to the indicator's indctrscore: with 20, entering 25 fails,
			// and since getDefaultSoe returns null outside WEIGHT the cell is cleared.
			DynamicObject entryRowEntity = this.getView().getModel()
					.getEntryRowEntity("entryentity", changeData.getRowIndex());
			BigDecimal indicatorScore = entryRowEntity.getBigDecimal("indicator.indctrscore") == null ? BigDecimal.ZERO
					: entryRowEntity.getBigDecimal("indicator.indctrscore");
			isValid = isScoreValid(newScore, BigDecimal.ZERO, indicatorScore);
			resetSoeData(conf, changeData, isValid);
		}
		// Any other calculation way returns false without a check, which makes doSoeChangeEvent
		// skip the total recalculation.
		return isValid;
	}

	/**
	 * 分数不合法的时候 重置为默认值
	 * 
	 * @param conf
	 * @param changeData
	 */
	public void resetSoeData(DynamicObject conf, ChangeData changeData, boolean isValid) {
		// An invalid value is replaced by getDefaultSoe, which may be null and then clears soe;
		// this setValue raises the soe case of propertyChanged again.
		if (!isValid) {
			BigDecimal defaultSoe = this.getDefaultSoe(conf);
			this.getView().getModel().setValue("soe", defaultSoe, changeData.getRowIndex());
		}
	}

	/**
	 * @param newValue
	 * @param minScore
	 * @param maxScore
	 * @return 分数合法性校验
	 */
	public boolean isScoreValid(BigDecimal newValue, BigDecimal minScore, BigDecimal maxScore) {
		// 是否需要验证分数
		if (!isValidateScore(this.getView())) {
			return true;
		}
		// Null always passes, as does everything when the extension turns validation off. Bounds
		// are inclusive: with 0 to 100, both 0 and 100 pass and 100.5 fails; the tip prints the
		// bounds as given, without the form's scaling.
		if (newValue == null) {
			return true;
		}
		boolean isValid = true;
		// 分数范围校验失败
		if (newValue.compareTo(maxScore) > 0 || newValue.compareTo(minScore) < 0) {
			isValid = false;
			this.getView().showTipNotification(ResManager.loadKDString("评分范围：{0}~{1}。", "GenAreaEvaluationEdit_5",
					"opmc-epa-formplugin", new Object[] { minScore, maxScore }));
		}
		return isValid;
	}

	/**
	 * @param newValue
	 * @param formScoreSystem
	 * @return 检验分数是否在分制内
	 */
	public boolean checkScoreIsInScoreSystem(BigDecimal newValue, DynamicObject formScoreSystem) {
		// A missing score system accepts any value; null minscore or maxscore are read as 0.
		if (formScoreSystem != null) {
			BigDecimal minScore = formScoreSystem.getBigDecimal("minscore") == null ? BigDecimal.ZERO
					: formScoreSystem.getBigDecimal("minscore");
			BigDecimal maxScore = formScoreSystem.getBigDecimal("maxscore") == null ? BigDecimal.ZERO
					: formScoreSystem.getBigDecimal("maxscore");
			return isScoreValid(newValue, minScore, maxScore);
		}
		return true;
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		AbstractOperate source = (AbstractOperate) args.getSource();
		String operateKey = source.getOperateKey();
		ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
		AssessActivityApplicationService ACTIVITY_SERVICE = new AssessActivityApplicationService();
		switch (operateKey) {
		case "save":
			// When the save carries option BACKEN_SAVE "true", the area total is recalculated
			// first with the task weight read through the page cache.
			String backenSave = source.getOption().getVariableValue("BACKEN_SAVE", "false");
			if ("true".equals(backenSave)) {
				// 重算区域总分
				Long taskId = (Long) this.getView().getFormShowParameter().getCustomParam("flowrutask");
				BigDecimal taskWeight = ObjEvaluationUtils.queryTaskWeight(this.getPageCache(), taskId);
				ObjEvaluationUtils.repeatCaluateSsr(this.getView(), taskWeight);
			}
			List<Long> genImportIndicators = getGenImportIndicators();
			// 指标是导入指标时，需要把导入指标的量化结果同步到分录中
			updateEntrySoeScoreForImp(genImportIndicators);

			DynamicObjectCollection recordEntry = this.getModel().getEntryEntity("entryentity");
			// 标记保存时不需要保存的行索引
			List<Integer> notSaveEntryRowList = new ArrayList<>(10);
			Date curDate = new Date();
			if (recordEntry != null) {
				for (int i = 0; i < recordEntry.size(); i++) {
					DynamicObject dynamicObject = recordEntry.get(i);
					// Every row with an indicator is stamped with the same time and marked as an
					// epa_normalconf area row; imported rows are collected for removal.
					if (dynamicObject != null && dynamicObject.getLong("indicator.id") != 0) {
						dynamicObject.set("indmodifytime", curDate);
						long indCatorId = dynamicObject.getLong("indicator.id");
						if (genImportIndicators.contains(indCatorId) && indCatorId != 0) {
							notSaveEntryRowList.add(i);
						}

						dynamicObject.set("datacreatetime", curDate);
						dynamicObject.set("areaconfentity", "epa_normalconf");
					}
				}
				// 把导入指标的行从分录中移除
				if (!notSaveEntryRowList.isEmpty()) {
					int[] notDelArr = new int[notSaveEntryRowList.size()];
					for (int i = 0; i < notSaveEntryRowList.size(); i++) {
						notDelArr[i] = notSaveEntryRowList.get(i);
					}
					// Removing the imported rows keeps them out of the saved record.
					this.getModel().deleteEntryRows("entryentity", notDelArr);
				}
			}

			soeOrAdjustValNull2Zero();
			updateNotAllowEvalSoeNull2Zero();

			String mergeTaskCache = this.getView().getPageCache().get("mergeTaskCache");
			// In a merge-task session the record is saved through saveMergeGenAreaRecord, colours
			// and locks are redone and the parent is notified; the standard save is always
			// cancelled, even when either merge parameter is missing.
			if (!HRStringUtils.isEmpty(mergeTaskCache)) {
				FormShowParameter formShowParameter = this.getView().getFormShowParameter();
				// 区域分录中已选中的指标
				DynamicObject genAreaRecordObj = this.getModel().getDataEntity(Boolean.TRUE);
				// 选择的合并任务信息
				String mergeTaskIdsStr = (String) formShowParameter.getCustomParam("mergedTaskIds");
				String mergeTaskIndsStr = (String) formShowParameter.getCustomParam("mergedTaskInds");
				if (HRStringUtils.isNotEmpty(mergeTaskIdsStr) && HRStringUtils.isNotEmpty(mergeTaskIndsStr)) {
					List<Long> mergeTaskIds = JSON.parseObject(mergeTaskIdsStr, List.class);

					Map<Long, Map<Long, List<Long>>> mergeTaskInds = JSON.parseObject(mergeTaskIndsStr, Map.class);
					String scoreCalcWay = (String) this.getView().getFormShowParameter()
							.getCustomParam("scorecalcway");
					// 保存更新合并指标的相关属性值
					APP_SERVICE.saveMergeGenAreaRecord(genAreaRecordObj, scoreCalcWay);

					this.getView().updateView("entryentity");
					Long confId = (Long) this.getView().getFormShowParameter().getCustomParam("confid");
					DynamicObject conf = ACTIVITY_SERVICE.queryNormalConfigByPk(confId);

					initAdjustCellColor(conf);
					setNotEditRowOfCross();
					IFormView parentView = this.getView().getParentView();
					parentView.sendFormAction(this.getView());
					
				}
				args.setCancel(true);
				return;
			}

			OperationStatus status = this.getView().getFormShowParameter().getStatus();
			// In EDIT status every remaining row is restamped and marked dirty so all of them are
			// written, not only those that changed.
			if (OperationStatus.EDIT == status) {
				DynamicObject dataEntity = this.getModel().getDataEntity(true);
				DynamicObjectCollection dataColls = dataEntity.getDynamicObjectCollection("entryentity");
				Date currDate = new Date();
				for (int i = 0; i < dataColls.size(); i++) {
					DynamicObject dynamicObject = dataColls.get(i);
					dynamicObject.set("indmodifytime", currDate);
					dynamicObject.set("datacreatetime", currDate);
					dynamicObject.set("areaconfentity", "epa_normalconf");
					dynamicObject.getDataEntityState().setDirty(true);
				}
			}

			break;
		default:
		}
	}

	/**
	 * 对导入指标的分数进行灌值
	 * 
	 * @param genImportIndicators
	 */
	private void updateEntrySoeScoreForImp(List<Long> genImportIndicators) {
		// Nothing is done without imported indicators.
		if (genImportIndicators == null || genImportIndicators.isEmpty()) {
			return;
		}
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		// 区域id
		Long areaId = (Long) formShowParameter.getCustomParam("area");
		ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();

		// Each imported indicator's iecs becomes the soe of every row with the same indicator id;
		// with openReverseCache "true", adjustval is rederived as iecs − beforeadjust, e.g. 92 −
		// 100 = −8.
		DynamicObject[] genIndicators = APP_SERVICE.queryIndicatorForGen(areaId);
		// 区域指标数据
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
		// 是否打开调整
		String openReverse = this.getView().getPageCache().get("openReverseCache");
		// 是否要重算汇总分
		boolean isUpdateAreaScore = false;
		for (DynamicObject genIndicatorOfImp : genIndicators) {
			if (genIndicatorOfImp == null) {
				continue;
			}
			if (genIndicatorOfImp.getPkValue() != null && genIndicatorOfImp.getLong("id") != 0) {
				Long pkValue = (Long) genIndicatorOfImp.getPkValue();
				// 导入指标的量化结果
				BigDecimal iecs = genIndicatorOfImp.getBigDecimal("iecs");

				if (entryEntity != null) {
					for (DynamicObject entry : entryEntity) {
						if (entry == null) {
							continue;
						}
						long indId = entry.getLong("indicator.id");
						if (indId != 0 && pkValue != null && indId == pkValue) {
							// 当前量化结果
							BigDecimal curSoe = entry.getBigDecimal("soe");
							// 只要有一个量化结果变了，就要重算汇总分
							if (!isUpdateAreaScore && !ActivityNoEvalCalUtils.equals(iecs, curSoe)) {
								isUpdateAreaScore = true;
							}
							// 更新行的量化结果
							entry.set("soe", iecs);
							if ("true".equals(openReverse)) {
								// 更新调整分
								BigDecimal beforeAdjust = entry.getBigDecimal("beforeadjust");
								BigDecimal soe = iecs;
								// 调整分 = 量化结果 - 调整前
								entry.set("adjustval", ActivityNoEvalCalUtils.subtract(soe, beforeAdjust));
							}
						}
					}

				}
			}

		}

		// Only when something changed are the total recalculated, the grid refreshed and the
		// parent view sent this form's actions.
		if (isUpdateAreaScore) {
			// 重算区域总分
			Long taskId = (Long) this.getView().getFormShowParameter().getCustomParam("flowrutask");
			if (isCrossEval()) {
				ObjEvaluationUtils.calculateSSR(this.getView(),
						ObjEvaluationUtils.queryTaskWeight(this.getPageCache(), taskId), false);
			} else {
				ObjEvaluationUtils.calculateSSR(this.getView(),
						ObjEvaluationUtils.queryTaskWeight(this.getPageCache(), taskId), true);
			}
			this.getView().updateView("entryentity");
			IFormView parentView = this.getView().getParentView();
			parentView.sendFormAction(this.getView());
		}

	}

	/**
	 * @return 获取导入的的指标，从缓存中读，没有再查询
	 */
	public List<Long> getGenImportIndicators() {
		// Prefers the cached IMPORT_GEN_INDICATOR_ID_LIST, even in cross evaluation; a blank or
		// empty cache falls back to getImportIndicators.
		String indicatorIds = this.getView().getPageCache().get("IMPORT_GEN_INDICATOR_ID_LIST");
		if (HRStringUtils.isBlank(indicatorIds)) {
			return getImportIndicators();
		}
		List<Long> list = JSON.parseArray(indicatorIds, Long.class);
		if (list == null || list.isEmpty()) {
			list = getImportIndicators();
		}
		return list;
	}

	/**
	 * @return 获取导入的的指标，从缓存中读，没有再查询；交叉评估时返回空列表
	 */
	private List<Long> getImportIndicators() {
		// Cross evaluation always yields an empty list and touches no cache.
		boolean crossEval = isCrossEval();
		List<Long> importIndicators = new ArrayList<>(10);
		if (!crossEval) {
			// 不是交叉评估才会进入
			String indicatorIds = this.getView().getPageCache().get("IMPORT_GEN_INDICATOR_ID_LIST");
			List<Long> list = JSON.parseArray(indicatorIds, Long.class);
			if (list != null && !list.isEmpty()) {
				return list;
			}
			Long areaId = (Long) this.getView().getFormShowParameter().getCustomParam("area");
			ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
			// Queries the area's indicators, keeps non-zero primary keys and caches them as JSON;
			// an empty result is cached as an empty array, which the next call treats as absent
			// and queries again.
			DynamicObject[] genIndicators = APP_SERVICE.queryIndicatorForGen(areaId);
			if (genIndicators != null) {
				for (DynamicObject genIndicator : genIndicators) {
					if (genIndicator != null) {
						if (genIndicator.getPkValue() != null && genIndicator.getLong("id") != 0) {
							importIndicators.add((Long) genIndicator.getPkValue());
						}
					}
				}
			}
			this.getView().getPageCache().put("IMPORT_GEN_INDICATOR_ID_LIST", JSON.toJSONString(importIndicators));
		}

		return importIndicators;
	}

	/**
	 * 对非导入指标的行重新设置调整分
	 */
	private void soeOrAdjustValNull2Zero() {
		LOGGER.info("**soeOrAdjustValNull2Zero dataloaded:{}", this.getView().getModel().isDataLoaded());
		DynamicObjectCollection recordEntry = this.getView().getModel().getEntryEntity("entryentity");
		if (recordEntry != null) {
			// 获取区域上导入的指标
			List<Long> genImportIndicators = getGenImportIndicators();

			// Imported rows are skipped; every other row has its adjustval written back directly
			// onto the row object.
			for (DynamicObject dynamicObject : recordEntry) {
				if (dynamicObject != null) {
					long indCatorId = dynamicObject.getLong("indicator.id");
					if (indCatorId != 0 && genImportIndicators.contains(indCatorId)) {
						// 是区域上导入的指标，跳过
						continue;
					} else {
						BigDecimal adjustval = dynamicObject.getBigDecimal("adjustval");
						dynamicObject.set("adjustval", adjustval);
					}
				}
			}
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String operateKey = args.getOperateKey();
		ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
		switch (operateKey) {
		case "syncindicator":
			// 同步指标内容
			DynamicObjectCollection recordEntry = this.getModel().getEntryEntity("entryentity");
			// After syncindicator completes, the service synchronizes the rows' indicator details
			// for the NORM_INDCTR_AREA type, with the import list passed along.
			APP_SERVICE.syncIndicatorInfo(recordEntry, AreaRegEnum.NORM_INDCTR_AREA, getGenImportIndicators());
			break;
		default:
		}
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		EntryGrid entryGrid = (EntryGrid) this.getView().getControl("entryentity");
		// Row clicks open the indicator detail; the two vector controls collapse and expand the
		// entry.
		entryGrid.addRowClickListener(this);

		this.addClickListeners(new String[] { "collapsevector", "expandvector" });
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control source = (Control) evt.getSource();
		String key = source.getKey();
		switch (key) {
		// Collapse hides the grid and its own button and shows expand; expand restores the state
		// afterBindData starts in.
		case "collapsevector": {
			this.getView().setVisible(false, new String[] { "entryentity", "collapsevector" });
			this.getView().setVisible(true, new String[] { "expandvector" });
			break;
		}
		case "expandvector": {
			this.getView().setVisible(true, new String[] { "entryentity", "collapsevector" });
			this.getView().setVisible(false, new String[] { "expandvector" });
			break;
		}
		default:
			break;
		}
	}

	@Override
	public void entryRowClick(RowClickEvent evt) {
		EntryGrid entryGrid = (EntryGrid) evt.getSource();
		// 获取自定义参数
		Long confId = (Long) this.getView().getFormShowParameter().getCustomParam("confid");
		String areaMarker = (String) this.getView().getFormShowParameter().getCustomParam("areaMarker");

		// The config id is handed to the parent's page cache under confId before any detail opens;
		// only clicks on entryentity open the detail.
		this.getView().getParentView().getPageCache().put("confId", confId.toString());
		if (HRStringUtils.equals("entryentity", entryGrid.getKey())) {
			/** 查看指标表单详情 */
			IFormView view = this.getView();
			AreaRegEnum indctrArea = AreaRegEnum.NORM_INDCTR_AREA;
			IndicatorDetailUtils.showIndicatorDetailWithCoTask(entryGrid, view, indctrArea, areaMarker);
		}
	}

	/**
	 * @return 是否是交叉评估
	 */
	public boolean isCrossEval() {
		// Only an explicit Boolean true counts; a missing parameter means not cross evaluation.
		Boolean isCrossEvaluate = (Boolean) this.getView().getFormShowParameter().getCustomParam("iscrossevaluate");
		if (isCrossEvaluate != null && isCrossEvaluate) {
			return true;
		}
		return false;
	}

	/**
	 * @param conf
	 * @param indicator 自定义调整类型时取指标的最小分和最大分
	 * @return 获取调整分的默认值，范围包含0时为0，否则取最大分
	 */
	private BigDecimal getInitAdjustVal(DynamicObject conf, DynamicObject indicator) {
		BigDecimal initAdjustVal = null;
		// Returns null when adjustment is not open or adjusttype is neither NORMAL nor CUSTOM;
		// NORMAL uses the config bounds and CUSTOM the indicator's, so indicator is read only in
		// the CUSTOM case.
		boolean openAdjustScore = ObjEvaluationUtils.isOpenAdjustScore(conf);
		if (openAdjustScore) {
			String adjustType = conf.getString("adjusttype") == null ? "" : conf.getString("adjusttype");
			// 如果是正常
			if (AdjustTypeEnum.NORMAL.getValue().equals(adjustType)) {
				BigDecimal lowerScore = conf.getBigDecimal("lowerscore") == null ? BigDecimal.ZERO
						: conf.getBigDecimal("lowerscore");
				BigDecimal upperScore = conf.getBigDecimal("upperscore") == null ? BigDecimal.ZERO
						: conf.getBigDecimal("upperscore");
				initAdjustVal = getInitAdjustVal(lowerScore, upperScore);

			} else if (AdjustTypeEnum.CUSTOM.getValue().equals(adjustType)) {
				BigDecimal maxEvalScore = indicator.getBigDecimal("maxevalscore") == null ? BigDecimal.ZERO
						: indicator.getBigDecimal("maxevalscore");
				BigDecimal minEvalscore = indicator.getBigDecimal("minevalscore") == null ? BigDecimal.ZERO
						: indicator.getBigDecimal("minevalscore");
				initAdjustVal = getInitAdjustVal(minEvalscore, maxEvalScore);
			}
		}
		return initAdjustVal;
	}

	/**
	 * @return 量化结果的下限，优先从缓存读取；与考评分制一致时取考评分制，否则取区域分制
	 */
	private BigDecimal getLowLimitSoe(DynamicObject conf, boolean consistentWithArea) {
		// 默认下限为0
		BigDecimal lowLimitSoe = BigDecimal.ZERO;
		// 从缓存获取
		String LowLimitSoeValueCache = this.getView().getPageCache().get("LowLimitSoeValueCache");
		// 不为空，直接取缓存的下限

		if (!HRStringUtils.isBlank(LowLimitSoeValueCache)) {
			// Once LowLimitSoeValueCache holds a value it is returned for the rest of the page,
			// whatever consistentWithArea is passed.
			lowLimitSoe = new BigDecimal(LowLimitSoeValueCache);
			return lowLimitSoe;
		}
		// Otherwise the limit comes from the governing score system and is cached; a missing
		// system leaves 0.
		if (consistentWithArea) {
			DynamicObject scoreSystem = this.getScoreSystem();
			if (scoreSystem != null) {
				lowLimitSoe = getSoeFromScoreSys(scoreSystem);
			}
		} else {
			// 取通用区域的分数系统
			AssessActivityApplicationService ACTIVITY_SERVICE = new AssessActivityApplicationService();
			DynamicObject areaScoreSystem = ACTIVITY_SERVICE
					.queryScoreSystemById(ObjEvaluationUtils.getAreaScoreSystemId(conf));
			if (areaScoreSystem != null) {
				lowLimitSoe = getSoeFromScoreSys(areaScoreSystem);
			}
		}
		// 缓存下限，到缓存中
		this.getView().getPageCache().put("LowLimitSoeValueCache", lowLimitSoe.toPlainString());
		return lowLimitSoe;
	}

	/**
	 * @param scoreSystem 分制信息
	 * @return 分制范围包含0时下限为0，否则为分制的最小分
	 */
	private BigDecimal getSoeFromScoreSys(DynamicObject scoreSystem) {
		BigDecimal lowLimitSoe = BigDecimal.ZERO;
		if (scoreSystem != null) {
			BigDecimal minScore = scoreSystem.getBigDecimal("minscore") == null ? BigDecimal.ZERO
					: scoreSystem.getBigDecimal("minscore");
			BigDecimal maxScore = scoreSystem.getBigDecimal("maxscore") == null ? BigDecimal.ZERO
					: scoreSystem.getBigDecimal("maxscore");
			// 范围包含0时下限默认为0
			if (BigDecimal.ZERO.compareTo(minScore) >= 0 && maxScore.compareTo(BigDecimal.ZERO) >= 0) {
				lowLimitSoe = BigDecimal.ZERO;
			} else {
				// 否则取最小分
				lowLimitSoe = minScore;
			}
		}
		return lowLimitSoe;

	}

	/**
	 * @param conf
	 * @return 未开启允许超额录入分数且为加权评分时，返回量化结果下限；其他情况没有默认值
	 */
	public BigDecimal getDefaultSoe(DynamicObject conf) {
		boolean isWeightCal = false;
		String scoreCalcWay = (String) this.getView().getFormShowParameter().getCustomParam("scorecalcway");
		// Only plain WEIGHT qualifies, not AVG_WEIGHT; with over-limit entry allowed or any other
		// way the result is null, which clears soe in resetSoeData.
		if (ScoreCalcWayEnum.WEIGHT.getValue().equals(scoreCalcWay)) {
			isWeightCal = true;
		}

		boolean turnOnOverLimit = isTurnOnOverLimit();
		if (!turnOnOverLimit && isWeightCal) {
			boolean consistentWithArea = getConsistentWithArea(conf);
			return getLowLimitSoe(conf, consistentWithArea);
		}
		return null;

	}

	/**
	 * @param conf
	 * @return 返回评估项和模板是否是同一个分制
	 */
	private boolean getConsistentWithArea(DynamicObject conf) {
		// 冷缓存值
		String consistentWithAreaCache = this.getView().getPageCache().get("consistentWithAreaCache");
		// Cached as "true" or "false" under consistentWithAreaCache; a blank or any other value is
		// recomputed and overwritten.
		boolean consistentWithArea = false;
		if (!HRStringUtils.isBlank(consistentWithAreaCache)) {
			// 缓存值存在，直接解析
			if ("true".equals(consistentWithAreaCache)) {
				consistentWithArea = true;
			} else if ("false".equals(consistentWithAreaCache)) {
				consistentWithArea = false;
			} else {
				// 缓存没有结果值，再查一次
				consistentWithArea = ObjEvaluationUtils.isConsistentWithArea(this.getView(),
						ObjEvaluationUtils.getAreaScoreSystemId(conf));
				// 查了之后，缓存到缓存中
				this.getView().getPageCache().put("consistentWithAreaCache", String.valueOf(consistentWithArea));
			}
		} else {
			// 无缓存值，第一次进入，直接查询
			consistentWithArea = ObjEvaluationUtils.isConsistentWithArea(this.getView(),
					ObjEvaluationUtils.getAreaScoreSystemId(conf));
			// 查后缓存到缓存
			this.getView().getPageCache().put("consistentWithAreaCache", String.valueOf(consistentWithArea));
		}
		return consistentWithArea;
	}

	/**
	 * 指标量化值，发生变化时处理逻辑
	 * 
	 * @param changeData
	 */
	private void doSoeChangeEvent(ChangeData changeData) {
		int rowIndex = changeData.getRowIndex();
		try {
			String parentPageId = this.getView().getParentView().getPageId();
			IHRAppCache epaCache = HRAppCache.get("epa");

			Object newValue = changeData.getNewValue();

			// 量化结果变更，需要变更后面下拉框的内容
			syncSoe2Combo((BigDecimal) newValue, rowIndex);

			// 标识计算总分中
			epaCache.put(ObjEvaluationUtils.getCalculateKey(parentPageId), "true");
			if (validDateSoeRange(changeData)) {
				// 重算区域总分
				Long taskId = (Long) this.getView().getFormShowParameter().getCustomParam("flowrutask");
				if (isCrossEval()) {
					ObjEvaluationUtils.calculateSSR(this.getView(),
							ObjEvaluationUtils.queryTaskWeight(this.getPageCache(), taskId), false);
				} else {
					ObjEvaluationUtils.calculateSSR(this.getView(),
							ObjEvaluationUtils.queryTaskWeight(this.getPageCache(), taskId), true);
				}
			}
			epaCache.put(ObjEvaluationUtils.getCalculateKey(parentPageId), "false");
		} catch (Exception exce) {
			// Any failure resets the flag and is rethrown as a KDBizException with systemError.
			LOGGER.error(exce.getMessage(), exce);
			String parentPageId = this.getView().getParentView().getPageId();
			IHRAppCache epaCache = HRAppCache.get("epa");
			epaCache.put(ObjEvaluationUtils.getCalculateKey(parentPageId), "false");
			throw new KDBizException(exce, BosErrorCode.systemError);
		}
	}

	/**
	 * 取考评分制信息
	 * 
	 * @return
	 */
	private DynamicObject getScoreSystem() {
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		// The id comes from the scoresystem custom parameter, 0 when absent, and the score system
		// is queried on every call.
		Long scoreSystemId = (formShowParameter.getCustomParam("scoresystem") == null) ? 0L
				: (Long) formShowParameter.getCustomParam("scoresystem");
		AssessActivityApplicationService ACTIVITY_SERVICE = new AssessActivityApplicationService();
		return ACTIVITY_SERVICE.queryScoreSystemById(scoreSystemId);
	}

	/**
	 * 根据区域字段信息，获取指标描述列
	 * 
	 * @param conf
	 * @return
	 */
	private List<String> getIndcatorDetailField(DynamicObject conf) {

		List<String> indicatorDesList = new ArrayList<>(10);
		DynamicObjectCollection entryEntity = conf.getDynamicObjectCollection("entryentity");
		if (entryEntity != null) {
			for (DynamicObject configCol : entryEntity) {
				// A field joins the list when showarea is "2", or when showarea is empty and its
				// category is the description category, except weight and indctrscore; rows
				// (fieldA, "2") and (fieldB, empty, "10") give [fieldA, fieldB].
				String showArea = configCol.getString("showarea");
				String fieldNumber = configCol.getString("areafield.number");
				String fieldCategory = configCol.getString("areafield.category");
				if ("2".equals(showArea)) {
					indicatorDesList.add(fieldNumber);
				}
				else {
					// 未设置显示区域时，按 areafield.category 判断
					if (HRStringUtils.isEmpty(showArea)) {
						if (fieldCategory.equals(RAREAFIELDREG_CATEGORY_INDICATORDES)) {
							// 权重和总分列不加入，其他列按照描述列处理
							if(fieldNumber.equals("weight") || fieldNumber.equals("indctrscore")){
								// 要隐藏这些列 
							}else{
								indicatorDesList.add(fieldNumber);
							}
						}
					}
				}
			}
		}
		return indicatorDesList;
	}

	/**
	 * 不允许评估时，重新设置分录的量化结果
	 */
	public void updateNotAllowEvalSoeNull2Zero() {
		String isAllowEvalStr = this.getView().getPageCache().get("IS_ALLOW_EVAL_AREA");
		boolean isAllowSoe = true;
		// The flag comes from IS_ALLOW_EVAL_AREA, or else from the config queried by confid and
		// then cached; a missing config leaves the flag true and nothing is done.
		if (!HRStringUtils.isBlank(isAllowEvalStr)) {
			isAllowSoe = Boolean.parseBoolean(isAllowEvalStr);
		} else {
			Long confId = (Long) this.getView().getFormShowParameter().getCustomParam("confid");
			AssessActivityApplicationService ACTIVITY_SERVICE = new AssessActivityApplicationService();
			DynamicObject conf = ACTIVITY_SERVICE.queryNormalConfigByPk(confId);
			if (conf != null) {
				isAllowSoe = conf.getBoolean("isalloweval");
				this.getView().getPageCache().put("IS_ALLOW_EVAL_AREA", String.valueOf(isAllowSoe));
			}
		}
		if (!isAllowSoe) {
			// Only for non-evaluable areas is each row's soe written back onto itself in the data
			// entity.
			DynamicObjectCollection entryEntity = this.getView().getModel().getDataEntity(true)
					.getDynamicObjectCollection("entryentity");
			if (entryEntity != null) {
				for (DynamicObject entry : entryEntity) {
					if (entry == null) {
						continue;
					}
					// 直接设置数据包，避免触发PropertyChanged事件
					Object o = entry.get("soe");
					entry.set("soe", o);
				}
			}

		}
	}

	/**
	 * 分数提示
	 * 
	 * @param conf
	 */
	public void putTipsForSoe(DynamicObject conf) {

		// 如果允许评估
		boolean isAllowEval = conf.getBoolean("isalloweval");
		// No tip is built when the area may not be evaluated.
		if (isAllowEval) {
			ActEvalIndFieldTipsDto actEvalIndFieldTipsDto = new ActEvalIndFieldTipsDto();
			actEvalIndFieldTipsDto.setTitle(ResManager.loadKDString("分数限制", "GenAreaEvaluationEdit_0",
					"opmc-epa-formplugin", new Object[0]));
			String scoreCalcWay = (String) this.getView().getFormShowParameter().getCustomParam("scorecalcway");
			List<ActEvalIndFieldItemTipsDto> tipsList = new ArrayList<>(10);
			// WEIGHT and AVG_WEIGHT show one range from the governing score system; SUM shows each
			// indicator's 0 to indctrscore, e.g. "[0 ~ 20]" in the form's scale; other ways leave
			// the list empty.
			if (ScoreCalcWayEnum.WEIGHT.getValue().equals(scoreCalcWay)
					|| ScoreCalcWayEnum.AVG_WEIGHT.getValue().equals(scoreCalcWay)) {
				boolean consistentWithArea = ObjEvaluationUtils.isConsistentWithArea(this.getView(),
						ObjEvaluationUtils.getAreaScoreSystemId(conf));
				if (consistentWithArea) {
					// 考评分制提示
					DynamicObject scoreSystem = this.getScoreSystem();
					tipsList = getScoreTipsContent(scoreSystem);
				} else {
					// 取通用区域的分数系统
					AssessActivityApplicationService ACTIVITY_SERVICE = new AssessActivityApplicationService();
					DynamicObject areaScoreSystem = ACTIVITY_SERVICE
							.queryScoreSystemById(ObjEvaluationUtils.getAreaScoreSystemId(conf));
					tipsList = getScoreTipsContent(areaScoreSystem);
				}
			} else if (ScoreCalcWayEnum.SUM.getValue().equals(scoreCalcWay)) {
				// 指标得分提示
				DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
				List<ActEvalIndFieldItemTipsDto> actEvalIndFieldItemTipsDtos = new ArrayList<>(10);
				for (DynamicObject dynamicObject : entryEntity) {
					BigDecimal indicatorScore = dynamicObject.getBigDecimal("indicator.indctrscore") == null
							? BigDecimal.ZERO
							: dynamicObject.getBigDecimal("indicator.indctrscore");
					String name = dynamicObject.getString("indicator.indctrname");
					indicatorScore = ObjEvaluationUtils.setScaleTypeOfFormSetting(this.getView(), indicatorScore);
					String maxStr = indicatorScore.toPlainString();
					BigDecimal zero = BigDecimal.ZERO;
					zero = ObjEvaluationUtils.setScaleTypeOfFormSetting(this.getView(), zero);
					ActEvalIndFieldItemTipsDto actEvalIndFieldItemTipsDto = new ActEvalIndFieldItemTipsDto(name,
							String.format("[%s ~ %s]", zero.toPlainString(), maxStr));
					actEvalIndFieldItemTipsDtos.add(actEvalIndFieldItemTipsDto);
				}
				tipsList = actEvalIndFieldItemTipsDtos;
			}
			actEvalIndFieldTipsDto.setActEvalIndFieldItemTipsList(tipsList);
			// The tip is cached as JSON under actEvalIndFieldTips.
			getView().getPageCache().put("actEvalIndFieldTips",
					JSON.toJSONString(actEvalIndFieldTipsDto));

			boolean openReverse = ObjEvaluationUtils.isOpenAdjustScore(conf);
			// With adjustment open the column tip is left to putTipsForAdjustVal; otherwise it
			// goes on soecombo for interval-summary areas and on soe for the rest.
			if (!openReverse) {
				if (this.isIntervalAreaFromConf(conf)) {
					setFieldTips(actEvalIndFieldTipsDto, "soecombo");
				} else {
					setFieldTips(actEvalIndFieldTipsDto, "soe");
				}
			}
		}

	}

	/**
	 * 可供复用的给列设置提示内容
	 * 
	 * @param actEvalIndFieldTipsDto
	 * @param fieldKey
	 */
	private void setFieldTips(ActEvalIndFieldTipsDto actEvalIndFieldTipsDto, String fieldKey) {
		if (actEvalIndFieldTipsDto == null) {
			return;
		}
		// Each item becomes one line "name : value"; the title depends on the column, and a column
		// other than soe, soecombo or adjustval gets no title.
		StringBuilder content = new StringBuilder();
		List<ActEvalIndFieldItemTipsDto> actEvalIndFieldItemTipsDtos = actEvalIndFieldTipsDto
				.getActEvalIndFieldItemTipsList();
		if (actEvalIndFieldItemTipsDtos != null) {
			for (ActEvalIndFieldItemTipsDto actEvalIndFieldItemTipsDto : actEvalIndFieldItemTipsDtos) {
				String name = actEvalIndFieldItemTipsDto.getName();
				String value = actEvalIndFieldItemTipsDto.getValue();
				content.append(name).append(" : ").append(value).append("\n");
			}

			EntryGrid entryGrid = this.getControl("entryentity");
			Tips tips = new Tips();
			if (HRStringUtils.equals(fieldKey, "soe") || HRStringUtils.equals(fieldKey, "soecombo") ) {
				tips.setTitle(
						new LocaleString(ResManager.loadKDString("分数限制", "GenAreaEvaluationEdit_0",
								"opmc-epa-formplugin", new Object[0])));
			} else if (HRStringUtils.equals(fieldKey, "adjustval")) {
				tips.setTitle(
						new LocaleString(ResManager.loadKDString("评分范围", "GenAreaEvaluationEdit_1",
								"opmc-epa-formplugin", new Object[0])));
			}

			tips.setTriggerType("hover");
			tips.setType("text");
			tips.setContent(new LocaleString(content.toString()));
			tips.setIconClassName("kdfont kdfont-guanlianxinxi");
			tips.setPlace("right");

			entryGrid.setColumnProperty(fieldKey, "tips", tips);
		}
	}

	/**
	 * 获取分数提示的内容
	 * 
	 * @param scoreSystem
	 * @return 若允许评估，分数的范围是最小分到最大分
	 */
	private List<ActEvalIndFieldItemTipsDto> getScoreTipsContent(DynamicObject scoreSystem) {
		// Returns a single line for all indicators, from minscore to maxscore with nulls read as
		// 0, e.g. "[0 ~ 100]" in the form's scale; scoreSystem must not be null.
		List<ActEvalIndFieldItemTipsDto> actEvalIndFieldItemTipsDtos = new ArrayList<>(10);
		BigDecimal minScore = scoreSystem.getBigDecimal("minscore") == null ? BigDecimal.ZERO
				: scoreSystem.getBigDecimal("minscore");
		BigDecimal maxScore = scoreSystem.getBigDecimal("maxscore") == null ? BigDecimal.ZERO
				: scoreSystem.getBigDecimal("maxscore");
		minScore = ObjEvaluationUtils.setScaleTypeOfFormSetting(this.getView(), minScore);
		String minStr = minScore.toPlainString();
		maxScore = ObjEvaluationUtils.setScaleTypeOfFormSetting(this.getView(), maxScore);
		String maxStr = maxScore.toPlainString();
		String msgTips = ResManager.loadKDString("所有指标评分范围", "GenAreaEvaluationEdit_2",
				"opmc-epa-formplugin", new Object[0]);
		ActEvalIndFieldItemTipsDto actEvalIndFieldItemTipsDto = new ActEvalIndFieldItemTipsDto(msgTips,
				String.format("[%s ~ %s]", minStr, maxStr));
		actEvalIndFieldItemTipsDtos.add(actEvalIndFieldItemTipsDto);
		return actEvalIndFieldItemTipsDtos;
	}

	/**
	 * 冻结列
	 */
	private void freezeEntryCol() {
		EntryGrid entryGrid = (EntryGrid) this.getView().getControl("entryentity");
		if (entryGrid != null) {
			// Fixes the name, weight, score and before-adjust columns in the grid.
			entryGrid.setColumnProperty("indctrname", "isFixed", true);// 指标名称
			entryGrid.setColumnProperty("weight", "isFixed", true);// 权重
			entryGrid.setColumnProperty("indctrscore", "isFixed", true);// 总分
			entryGrid.setColumnProperty("beforeadjust", "isFixed", true);
		}
	}

	public boolean isImportIndicator(DynamicObject rowData) {
		boolean result = false;
		if (rowData == null) {
			return result;
		}
		// isimport may be a Boolean or a string where only "1" counts; any other type, or a null
		// row, gives false.
		Object isImport = rowData.get("isimport");
		if (isImport instanceof Boolean) {
			result = (boolean) isImport;
		} else if (isImport instanceof String) {
			result = "1".equals(isImport);
		}
		return result;
	}

	/**
	 * 加载数据前处理，设置下拉框对应选项的内容
	 * 
	 * @param packageDataEvent
	 */
	private void handlePackageDataEvent(PackageDataEvent packageDataEvent) {
		Object ctl = packageDataEvent.getSource();
		// Runs for each packed row of the soecombo column; imported rows and rows with blank
		// soecomboitems keep the default options.
		if (ctl instanceof ComboEdit && "soecombo".equals(((ComboEdit) ctl).getKey())) {
			DynamicObject rowData = packageDataEvent.getRowData();
			if (rowData != null) {
				// 导入的指标无需处理下拉框
				boolean importIndicator = isImportIndicator(rowData);
				if (importIndicator == false) {
					// 自定义下拉框展示的内容
					String soeComboItems = rowData.getString("soecomboitems") == null ? ""
							: rowData.getString("soecomboitems");
					if (!HRStringUtils.isBlank(soeComboItems)) {
						List<Object> comboList = new ArrayList<>(10);
						// soecomboitems is a JSON list of maps; entries without a score are
						// skipped, and each score becomes an option whose caption and value are
						// the same scaled plain string, matching what syncSoe2Combo writes.
						List<Map<String, Object>> list = JSON.parseObject(soeComboItems, List.class);
						if (list != null) {
							for (Map<String, Object> itemMap : list) {
								if (itemMap == null) {
									continue;
								}
								Object scoreObj = itemMap.get("score");
								if (scoreObj == null) {
									continue;
								}
								BigDecimal score = new BigDecimal(scoreObj.toString());
								score = ObjEvaluationUtils.setScaleTypeOfFormSetting(this.getView(), score);
								String catption = score.toPlainString();
								ComboItem comboItem = new ComboItem(new LocaleString(catption), score.toPlainString());
								comboList.add(comboItem);
							}
						}

						packageDataEvent.setComboList(comboList);
					}
				}
			}
		}
	}

}
