package kd.opmc.epa.formplugin.web.scheme;

import com.google.common.collect.ImmutableBiMap;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IEntryOperate;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.dynpermission.DynPermissionConfigService;
import kd.opmc.epa.business.application.service.dynpermission.presetpermission.PresetPermissionUtils;
import kd.opmc.epa.business.application.service.scheme.AssessSchemeApplicationService;
import kd.opmc.epa.business.application.service.scheme.ExecuteSchemeApplicationService;
import kd.opmc.epa.business.application.service.scheme.ObjectScopeApplicationService;
import kd.opmc.epa.common.enums.assessrule.ScoreCalcWayEnum;
import kd.opmc.epa.common.enums.per.FieldDisplayEnum;
import kd.opmc.epa.common.enums.per.FieldEnum;
import kd.opmc.epa.common.enums.per.FieldRequiredEnum;
import kd.opmc.epa.common.enums.per.FieldUpdateEnum;
import kd.opmc.epa.common.vo.dynpermission.ContentAreaEntry;
import kd.opmc.epa.common.vo.dynpermission.ContentFieldEntry;
import kd.opmc.epa.common.vo.dynpermission.DynamicPermissionConfigVO;
import kd.opmc.epa.formplugin.web.utils.SchemeStatusValidateUtils;
import kd.opmc.epa.formplugin.web.utils.permission.ExcuterSchemePermissionUtils;

/**
 * 考核执行计划详情页面展示
 */
public final class ExecuterSchemeViewPlugin extends AbstractFormPlugin {
    /**
     * One key serves both as the control key and as the entry entity name, so grid lookups and
     * model row calls use the same value.
     */
    private static final String TREEENTRYENTITY = "treeentryentity";
    private static final String FLEX_PANELAP = "flexpanelap";
    private static final String ADVCONAP = "advconap";
    /**
     * Panel shown instead of ADVCONAP when the scope has no plans; showEmptyOrHasData always sets
     * the two panels to opposite visibility.
     */
    private static final String EMPTY_ADVCONAP ="advconap1";
    /**
     * The array positions in these tag arrays matter: the build methods pick a parent by index,
     * for example index 0 of TIME_TAG_H is the parent of the first six months.
     */
    private static final String[] TIME_TAG_H = new String[]{"H1", "H2"};
    private static final String[] TIME_TAG_Q = new String[]{"Q1", "Q2", "Q3", "Q4"};
    private static final String[] TIME_TAG_M = new String[]{"M1", "M2", "M3", "M4", "M5", "M6", "M7", "M8", "M9", "M10", "M11", "M12"};
    /**
     * Display order used by sort in search mode: each tag is followed by the tags beneath it,
     * depth first. A node whose id is not listed here is dropped from the search result.
     */
    private static final String[] TIME_TAG_ALL = new String[]{"Y", "H1", "Q1", "M1", "M2", "M3", "Q2", "M4", "M5", "M6", "H2", "Q3", "M7", "M8", "M9", "Q4", "M10", "M11", "M12"};
    private static final String PCYCLETYPE_NUMBER = "pcycletype.number";
    private static final String TIMETAG_NAME = "timetag.name";
    public static final String EXECUTESCHEME_ID = "executescheme.id";
    public static final String ASSESSSCOPE_ID = "assessscope.id";
    /**
     * Maps a period-type number to a level letter. Only these four numbers produce tree levels;
     * any other number is skipped by buildParentMap, batchAdd and setTipsContent.
     */
    private static final ImmutableBiMap<String, String> TAG_MAP = ImmutableBiMap.<String, String>builder()
            .put("1010_S", "Y").put("1020_S", "H").put("1030_S", "Q").put("1040_S", "M").build();
    /**
     * Compared against a plan id in confirmCallBack so that a row without a plan reference (id 0)
     * does not trigger a delete call.
     */
    private static final long NO_PLAN_ID = 0L;

    /**
     * Runs before data is bound, so operation-button visibility on the tree grid is decided from
     * the schemeId parameter alone, before any rows exist.
     */
    @Override
    public void initialize() {
        super.initialize();
        // 根据方案设置树形列表操作按钮的可见性
        Long schemeId = (Long) this.getView().getFormShowParameter().getCustomParam("schemeId");
        EntryGrid entryGrid = this.getControl(TREEENTRYENTITY);
        ExcuterSchemePermissionUtils.setOperatorVisble(entryGrid, schemeId);
    }

    /**
     * The order matters: the panels and tree are prepared first, then setTipsContent updates the
     * counters and button states in the parent view.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        this.showEmptyOrHasData();
        this.setTipsContent();
    }

    /***
     * 当前评估对象范围下有执行计划时展示树形列表，否则展示空页签
     */
    private void showEmptyOrHasData() {
        // Counts plans for the scope only, not for the scheme, so any plan in this scope makes the
        // tree panel visible.
        Long assessScope = (Long) this.getView().getFormShowParameter().getCustomParam("objectscope");
        QFilter[] filters = new QFilter[]{new QFilter("assessscope.id","=", assessScope)};
        ExecuteSchemeApplicationService executeSchemeApplicationService = new ExecuteSchemeApplicationService();
        int count = executeSchemeApplicationService.count(filters);
        if (count > 0){
            // The tree is only built when at least one plan exists; otherwise the grid keeps
            // whatever rows it already had, behind the hidden panel.
            this.getTreeEntryEntityData();
            this.getView().setVisible(false, EMPTY_ADVCONAP);
            this.getView().setVisible(true, ADVCONAP);
        }else {
            this.getView().setVisible(true,EMPTY_ADVCONAP);
            this.getView().setVisible(false, ADVCONAP);
        }

        // The same caption is written to both panels, so the heading reads the same whichever
        // panel is visible.
        String name = (String) getView().getFormShowParameter().getCustomParam("name");
        Map<String,Object> map = new HashMap<>(16);
        map.put("text",new LocaleString(name));
        this.getView().updateControlMetadata(ADVCONAP, map);
        this.getView().updateControlMetadata(EMPTY_ADVCONAP, map);
    }

    /***
     * 构建树形界面数据
     */
    private void getTreeEntryEntityData() {
        // Rebuilds the grid from scratch; it is called again after most operations and after child
        // forms close.
        Long scheme = (Long)this.getView().getFormShowParameter().getCustomParam("schemeId");
        Long assessScope = (Long) this.getView().getFormShowParameter().getCustomParam("objectscope");
        TreeEntryGrid treeEntryGrid = this.getControl(TREEENTRYENTITY);
        // Uncollapsed so every level of the rebuilt tree is expanded when shown.
        treeEntryGrid.setCollapse(false);
        IDataModel gridModel = treeEntryGrid.getModel();
        // Existing rows are removed first so that repeated rebuilds do not append duplicate rows.
        gridModel.deleteEntryData(TREEENTRYENTITY);
        AbstractFormDataModel model = (AbstractFormDataModel) this.getView().getModel();
        // All row creation happens between beginInit and endInit, and the grid is refreshed only
        // after endInit.
        model.beginInit();
        //构建出所有的执行计划，并根据时间标识将执行计划放到对应的父节点下
        List<TreeNode> bulidSalaryTypeTree = this.bulidSalaryTypeTree(new QFilter[]{new QFilter("scheme.id", "=",scheme), new QFilter(ASSESSSCOPE_ID, "=", assessScope)});
        for (TreeNode treeNode : bulidSalaryTypeTree) {
            this.createTopNode(treeNode, gridModel);
        }
        model.endInit();
        this.getView().updateView(TREEENTRYENTITY);
    }

    /***
     *  构建此树型上方所有节点
     *
     * @param queryFilters 构造考核执行计划所需的过滤条件
     * @return 构建好的树形结构
     */
    private List<TreeNode> bulidSalaryTypeTree(QFilter[] queryFilters) {
        // Returns a flat sorted list when a search text is given, and otherwise a nested tree
        // built from the scheme's period configuration.
        Long schemeId = (Long)this.getView().getFormShowParameter().getCustomParam("schemeId");
        //存储所有的父节点
        List<TreeNode> topTreeNodes = new ArrayList<>();

        String searchtext = (String) getView().getFormShowParameter().getCustomParam("searchtext");
        ExecuteSchemeApplicationService executeSchemeApplicationService = new ExecuteSchemeApplicationService();
        //如果查询的时候有查询条件，需要去执行计划表数据
        if (!HRStringUtils.isEmpty(searchtext)){
            // Example: searchtext "Q" becomes the condition name like "%Q%", joined to the scheme
            // filter, so only plans whose name contains Q are returned.
            queryFilters[0].and(new QFilter("name", "like", "%"+searchtext+"%"));
            DynamicObject[] excuteSchemes = executeSchemeApplicationService.query("scheme,timetag.name,objectscope," +
                    "assesssumtype,name,number,assessform,perfworkflow,sumperiod", queryFilters, "timetag.number desc");
            for (DynamicObject data : excuteSchemes) {
                TreeNode treeNode = new TreeNode();
                treeNode.setData(data);
                // The node id is the plan's time tag name, which sort uses to group and order the
                // nodes.
                treeNode.setId(data.getString(TIMETAG_NAME));
                topTreeNodes.add(treeNode);
            }
            //排序
            return sort(topTreeNodes);
        }
        //根据方案信息里的考核期间参数查询需要定义节点
        //查询当前方案生成的所有执行计划信息
        DynamicObject[] excuteSchemes = executeSchemeApplicationService.query("scheme,timetag.name,objectscope," +
                "assesssumtype,name,number,assessform,perfworkflow,sumperiod", queryFilters, "timetag.number desc");
        //查询方案（定义的考核方案）信息
        AssessSchemeApplicationService assessSchemeApplicationService = new AssessSchemeApplicationService();
        DynamicObject scheme = assessSchemeApplicationService.queryOne("cycletype,cycletype.number," +
                "periodconfentity,periodconfentity.pcycletype,periodconfentity.pcycletype.name", schemeId);
        //查询方案的考核期间(选择的相应的时间)
        DynamicObjectCollection periodconfentity = scheme.getDynamicObjectCollection("periodconfentity");
        // With no period rows, one row is synthesised from the scheme's own cycle type, so the
        // tree still has a single level.
        if (periodconfentity.size() == 0) {
            //(考核期间未定义)
            periodconfentity = new DynamicObjectCollection();
            DynamicObject periodconf = assessSchemeApplicationService.generateEmptyEntryDynamicObject("periodconfentity");
            periodconf.set("pcycletype",scheme.get("cycletype"));
            periodconfentity.add(periodconf);
        }
        // Holds level letter → parent level letter, or "top0" for the first configured level.
        Map<String, String> parentMap = new HashMap<>();
        //所有树节点应该有的结构（此时并不完全，未放入对应的执行计划）
        List<TreeNode> allTreeNodes = new ArrayList<>();
        //构建时间标识与其父标识的对应关系
        this.buildParentMap(periodconfentity, parentMap);
        //每个标识对应的集合（如H：H1，H2）
        this.buildAllTreeNode(parentMap, allTreeNodes);
        // Keyed by time tag name; when two plans share a tag, the merge function keeps the later
        // one, so only one plan fills that node.
        Map<String, DynamicObject> map = Arrays.stream(excuteSchemes).collect(Collectors.toMap(dynamicObject ->
                dynamicObject.getString(TIMETAG_NAME), Function.identity(), (earlier, later) -> later));
        // Used to find a node's parent by id. Only tag ids such as "Y", "H1" or "Q2" can match,
        // never bare level letters such as "H".
        Map<String, TreeNode> tempTreeNodeMap = allTreeNodes.stream().collect(Collectors.toMap(TreeNode::getId,
                Function.identity(), (earlier, later) -> later));
        //设置每个时间标识节点对应的执行计划，并挂到父节点下
        for (TreeNode value : allTreeNodes) {
            String parentid = value.getParentid();
            value.setData(map.get(value.getId()));
            // A node becomes top-level when its parent is "top0" or when no node has its parent
            // id. Example: periods Y then Q give Q1–Q4 parent "Y", so they nest under the Y node.
            // If Y comes after H, Y's parent id is "H", which matches no node, so Y stays
            // top-level.
            if (!"top0".equals(parentid)) {
                TreeNode parentNode = tempTreeNodeMap.get(parentid);
                if(null == parentNode){
                    topTreeNodes.add(value);
                }else{
                    parentNode.addChild(value);
                }

            }else {
                topTreeNodes.add(value);
            }
        }
        return topTreeNodes;
    }

    /***
     *  排序
     *
     * @param topTreeNodes 树集合
     * @return 排序结果
     */
    private List<TreeNode> sort(List<TreeNode> topTreeNodes) {

        // Groups by tag id, so all nodes sharing a tag stay next to each other; the groups are
        // then emitted in TIME_TAG_ALL order.
        Map<String, List<TreeNode>> map = topTreeNodes.stream().collect(Collectors.groupingBy(TreeNode::getId));
        List<TreeNode> treeNodeList = new ArrayList<>();
        for (int i = 0; i < TIME_TAG_ALL.length; i++) {
            List<TreeNode> treeNodes = map.get(TIME_TAG_ALL[i]);
            if(!CollectionUtils.isEmpty(treeNodes)){
                treeNodeList.addAll(treeNodes);
            }
        }
        return treeNodeList;
    }

    /***
     *   按考核期间的顺序，建立每个时间标识与上一级时间标识的对应关系
     *
     * @param periodconfentity 方案配置的所有考核期间
     * @param parentMap 存放所有标识的返回对象
     */
    private void buildParentMap(DynamicObjectCollection periodconfentity, Map<String, String> parentMap) {
        // Each configured period's parent is the period on the row before it. Example: rows
        // 1010_S, 1030_S, 1040_S give {Y: top0, Q: Y, M: Q}.
        for (int i = 0; i < periodconfentity.size(); i++) {
            DynamicObject entryentity = periodconfentity.get(i);
            // 周期类型标识
            String tag = entryentity.getString(PCYCLETYPE_NUMBER);
            // Rows with a null or unmapped number add no entry. A row whose previous row is
            // unmapped also gets no entry, so its level is never expanded into nodes.
            if (tag != null) {
                String mappedKey = TAG_MAP.get(tag);
                if (mappedKey != null) {
                    if (i > 0) {
                        String parentTag = periodconfentity.get(i - 1).getString(PCYCLETYPE_NUMBER);
                        if (parentTag != null) {
                            String parentKey = TAG_MAP.get(parentTag);
                            if (parentKey != null) {
                                // If a level appears on two rows, the later row's parent
                                // overwrites the earlier one.
                                parentMap.put(mappedKey, parentKey);
                            }
                        }
                    } else {
                        parentMap.put(mappedKey, "top0");
                    }
                }
            }
        }

    }

    /****
     *   给不同的标识设置树节点，例如：M标识的树节点应该M1。。。M12
     *
     * @param parentMap 所有的标识
     * @param allTreeNodes 所有的节点用于递归后拆分执行计划
     */
    private void buildAllTreeNode(Map<String, String> parentMap, List<TreeNode> allTreeNodes) {

        // Only the four level letters produce nodes; any other key is ignored. A node's parent is
        // decided by the parent letter passed as value.
        parentMap.forEach((key, value) -> {
            switch (key) {
                case "Y":
                    buildYTreeNode(allTreeNodes, value);
                    break;
                case "H":
                    buildHTreeNode(allTreeNodes, value);
                    break;
                case "Q":
                    buildQTreeNode(allTreeNodes, value);
                    break;
                case "M":
                    buildMTreeNode(allTreeNodes, value);
                    break;
            }

        });
    }

    /***
     *   如果为季度（Q）, 则节点可能在上半年（Q1,Q2）和下半年（Q3,Q4）和父节点在一起
     *
     * @param allTreeNodes 所有的节点
     * @param value 父节点
     */
    private void buildQTreeNode(List<TreeNode> allTreeNodes, String value) {
        // Parent defaults to "top0" and changes only for a Y or H parent. Under H, Q1 and Q2 go to
        // H1 and Q3 and Q4 go to H2; under any other parent all four quarters are top-level.
        for (int i = 0; i < TIME_TAG_Q.length; i++) {
            TreeNode treeNode = new TreeNode();
            treeNode.setIsOpened(Boolean.TRUE);
            treeNode.setParentid("top0");
            treeNode.setId(TIME_TAG_Q[i]);
            if ("Y".equals(value)) {
                treeNode.setParentid(value);
            }else if ("H".equals(value)){
                if (i < 2) {
                    treeNode.setParentid(TIME_TAG_H[0]);
                }else {
                    treeNode.setParentid(TIME_TAG_H[1]);
                }
            }
            allTreeNodes.add(treeNode);
        }
    }

    /***
     * 如果为半年（H）， 则和年度标识（Y）在一起
     *
     * @param allTreeNodes 所有的节点
     * @param value 父节点
     */
    private void buildHTreeNode(List<TreeNode> allTreeNodes, String value) {
        // The parent letter is used directly as the parent id. "Y" matches the Y node, "top0"
        // makes both halves top-level, and any other letter matches no node, so they also end up
        // top-level.
        for (int i = 0; i < TIME_TAG_H.length; i++) {
            TreeNode treeNode = new TreeNode();
            treeNode.setIsOpened(Boolean.TRUE);
            treeNode.setId(TIME_TAG_H[i]);
            treeNode.setParentid(value);
            allTreeNodes.add(treeNode);
        }
    }

    /***
     *   构建年度（Y）节点
     *
     * @param allTreeNodes 所有的节点
     * @param value 父节点
     */
    private void buildYTreeNode(List<TreeNode> allTreeNodes, String value) {
        // A single node with id "Y". Its parent is whatever buildParentMap assigned: "top0" when
        // it is the first period row.
        TreeNode treeNode = new TreeNode();
        treeNode.setId("Y");
        treeNode.setParentid(value);
        treeNode.setIsOpened(Boolean.TRUE);
        allTreeNodes.add(treeNode);
    }

    /****
     *   如果是月份（M）最为复杂
     *
     * @param allTreeNodes 所有的节点
     * @param value 父节点
     */
    private void buildMTreeNode(List<TreeNode> allTreeNodes, String value) {
        // Under H, months at indices 0–5 go to H1 and 6–11 to H2. Under Q, the index is split in
        // threes: for example M5 is index 4, which falls in 3–5, so it goes to Q2. Under any other
        // parent the months are top-level.
        for (int i = 0; i < TIME_TAG_M.length; i++) {
            TreeNode treeNode = new TreeNode();
            treeNode.setIsOpened(Boolean.TRUE);
            treeNode.setParentid("top0");
            treeNode.setId(TIME_TAG_M[i]);
            if ("Y".equals(value)) {
                treeNode.setParentid(value);
            }else if ("H".equals(value)){
                if (i < TIME_TAG_M.length/2) {
                    treeNode.setParentid(TIME_TAG_H[0]);
                }else {
                    treeNode.setParentid(TIME_TAG_H[1]);
                }
            }else if ("Q".equals(value)){
               // 0-2   0  3-5  1  6-8 2  9-11  3
                if (i <= 2) {
                    treeNode.setParentid(TIME_TAG_Q[0]);
                }else if(i <= 5){
                    treeNode.setParentid(TIME_TAG_Q[1]);
                }else if(i <= 8){
                    treeNode.setParentid(TIME_TAG_Q[2]);
                } else {
                    treeNode.setParentid(TIME_TAG_Q[3]);
                }
            }
            allTreeNodes.add(treeNode);
        }
    }

    /****
     *  设置父节点数，每生成一个节点，表格里会创建一个分录，对应树上就会有一个节点
     *
     * @param treeNode 顶层节点
     * @param gridModel 表格数据模型
     */
    private void createTopNode(TreeNode treeNode, IDataModel gridModel) {

        // The data may be null for tags with no plan yet; the row is still created so the tag
        // appears in the tree.
        DynamicObject dynamicObject = (DynamicObject) treeNode.getData();
        // The new row's index is passed down as the parent position for this node's children.
        int createNewEntryRow = gridModel.createNewEntryRow(TREEENTRYENTITY);
        DynamicObject entryRowEntity = gridModel.getEntryRowEntity(TREEENTRYENTITY, createNewEntryRow);
        entryRowEntity.set("executescheme", dynamicObject);
        // The number column holds the tag id, for example "Q3", not a plan number.
        entryRowEntity.set("number",treeNode.getId());
        List<TreeNode> children = treeNode.getChildren();
        if (CollectionUtils.isEmpty(children)) {
            return;
        }
        for (TreeNode childrenNode : children) {
            this.createChildNode(childrenNode, createNewEntryRow, gridModel);
        }
    }
    /***
     *   递归创建每一个节点的子节点，例如：M标识的下边创建M1—M12
     *                               H标识的下边创建H1，H2
     *
     * @param childrenNode 当前子节点
     * @param position  父节点所在行
     * @param gridModel 表格数据模型
     */
    private void createChildNode(TreeNode childrenNode, int position, IDataModel gridModel) {
        DynamicObject child = (DynamicObject) childrenNode.getData();
        // Inserts the child row under the row at position and returns the child's index. That
        // index becomes the parent position for the next recursion level, so the rows mirror the
        // TreeNode nesting.
        int insertEntryRow = gridModel.insertEntryRow(TREEENTRYENTITY, position);
        DynamicObject childRowEntity = gridModel.getEntryRowEntity(TREEENTRYENTITY, insertEntryRow);
        childRowEntity.set("executescheme", child);
        childRowEntity.set("number",childrenNode.getId());
        List<TreeNode> children = childrenNode.getChildren();
        if (CollectionUtils.isEmpty(children)) {
            return;
        }
        for (TreeNode treeNode : children) {
            this.createChildNode(treeNode, insertEntryRow, gridModel);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Each branch below also tests the operation key and !args.isCancel(), so a cancellation
        // by the scheme status check stops every branch.
        FormOperate source = (FormOperate) args.getSource();
        IEntryOperate entryOperate = this.getView().getModel();

        Long schemeId = (Long) this.getView().getFormShowParameter().getCustomParam("schemeId");
        //方案状态校验
        SchemeStatusValidateUtils.checkSchemeStatusValidate(args, getView());
        AssessActivityApplicationService assessActivityApplicationService = new AssessActivityApplicationService();
        // The scheme's activities are keyed by the plan id string, with the later one kept on
        // duplicates. This map is only used to block deletion of plans that an activity refers to.
        DynamicObject[] datas = assessActivityApplicationService.queryActivityBySchemeId(schemeId);
        Map<String, DynamicObject> activities = Arrays.stream(datas)
                .collect(Collectors.toMap(dynamicObject -> dynamicObject.getString(EXECUTESCHEME_ID),
                        Function.identity(), (earlier, later) -> later));

        // The focused row supplies the plan for modify, delete and both permission operations; the
        // add branch does not use it.
        int selectRow = entryOperate.getEntryCurrentRowIndex(TREEENTRYENTITY);
        DynamicObject currentRowEntity = entryOperate.getEntryRowEntity(TREEENTRYENTITY, selectRow);
        if (HRStringUtils.equals("donothing_modify", source.getOperateKey()) && !args.isCancel()) {
            //修改
            long executeSchemeId = currentRowEntity.getLong(EXECUTESCHEME_ID);
            DynamicObject executeScheme = currentRowEntity.getDynamicObject("executescheme");
            if (executeScheme == null) {
                args.setCancel(true);
                return;
            }
            String executeSchemeName = executeScheme.getString("name");
            String operName = ResManager.loadKDString("编辑", "ExecuterSchemeViewPlugin_1", "opmc-epa-formplugin", new Object[0]);
            // checkMutex returns true only when requiredPermissionMutex reports a result other
            // than "true"; that map currently always holds "true", so this branch goes on to open
            // the edit form.
            if (this.checkMutex(executeSchemeId, executeSchemeName, operName)) {
                args.setCancel(true);
                return;
            }
            // Opens the plan's edit form as a modal. Its close comes back through closedCallBack
            // with action id "epa_executescheme".
            this.addShowForm(executeSchemeId);
        }

        if (HRStringUtils.equals("donothing_delete", source.getOperateKey()) && !args.isCancel()) {
            // A plan referenced by any activity of the scheme is reported by name, and the
            // operation is cancelled before any confirmation is shown.
            if(activities.get(currentRowEntity.getString(EXECUTESCHEME_ID))!=null){
                String message = MessageFormat.format(ResManager.loadKDString("“考核执行计划”（名称：{0}）已被“考核活动”引用，不支持删除操作。", "ExecuterSchemeViewPlugin_2", "opmc-epa-formplugin", new Object[0]), currentRowEntity.getString("executescheme.name"));
                this.getView().showErrorNotification(message);
                args.setCancel(true);
            }else{
                //删除
                long executeSchemeId = currentRowEntity.getLong(EXECUTESCHEME_ID);
                DynamicObject executeScheme = currentRowEntity.getDynamicObject("executescheme");
                String executeSchemeName = executeScheme == null ? "" : executeScheme.getString("name");
                String operName = ResManager.loadKDString("删除", "ExecuterSchemeViewPlugin_3", "opmc-epa-formplugin", new Object[0]);
                if (this.checkMutex(executeSchemeId, executeSchemeName, operName)) {
                    args.setCancel(true);
                    return;
                }
                String message = ResManager.loadKDString("记录删除后将无法恢复（已选择：{0}），确定删除？", "ExecuterSchemeViewPlugin_4", "opmc-epa-formplugin", new Object[]{1});
                // The actual deletion waits for the user's answer, which confirmCallBack receives
                // under callback id "listoperation". The operation is not cancelled here, and
                // afterDoOperation skips the rebuild for this key so that the tree stays unchanged
                // until then.
                ConfirmCallBackListener closeCallBack = new ConfirmCallBackListener("listoperation", this);
                this.getView().showConfirm(message, MessageBoxOptions.OKCancel, ConfirmTypes.Default, closeCallBack);
            }
        }
        if (HRStringUtils.equals("donothing_add", source.getOperateKey()) && !args.isCancel()) {
            //一键新增
            this.batchAdd(schemeId);
        }
        if (HRStringUtils.equals("setpermission", source.getOperateKey()) && !args.isCancel()) {
            //设置权限
                this.showSettingPermissionPage(currentRowEntity.getString(EXECUTESCHEME_ID));
        }

        if (HRStringUtils.equals("permissionset", source.getOperateKey()) && !args.isCancel()) {
            //权限设置
            this.showPermissionSetting(currentRowEntity.getString(EXECUTESCHEME_ID));
        }
    }

    /***
     *   一键新增
     *
     * @param schemeId 方案ID（用于获取这个方案下有多少执行计划）
     */
    private void batchAdd(Long schemeId) {
        // Decides whether this scope can still receive plans before opening the add form. It uses
        // the same tag arithmetic as setTipsContent, which must stay in step with it.
        AssessSchemeApplicationService assessSchemeApplicationService = new AssessSchemeApplicationService();
        //获取方案对应的期间
        DynamicObject scheme = assessSchemeApplicationService.queryOne("cycletype,cycletype.number," +
                "periodconfentity,periodconfentity.pcycletype,periodconfentity.pcycletype.name", schemeId);
        DynamicObjectCollection periodconfentity = scheme.getDynamicObjectCollection("periodconfentity");
        // Same fallback as in bulidSalaryTypeTree: a missing period configuration becomes one row
        // taken from the scheme's cycle type.
        if (periodconfentity.size() == 0) {
            //考核期间未定义
            periodconfentity = new DynamicObjectCollection();
            DynamicObject periodconf = assessSchemeApplicationService.generateEmptyEntryDynamicObject("periodconfentity");
            periodconf.set("pcycletype",scheme.get("cycletype"));
            periodconfentity.add(periodconf);
        }
        // Expected plans per scope: each Y row adds 1, H adds 2, Q adds 4 and M adds 12. Example:
        // Y and Q rows give 1 + 4 = 5. Null or unmapped rows add nothing.
        int timeTagCount = 0;
        for (DynamicObject data : periodconfentity) {
            String pcycleTypeNumber = data.getString(PCYCLETYPE_NUMBER);
            if (pcycleTypeNumber == null) {
                continue;
            }
            String cycle = TAG_MAP.get(pcycleTypeNumber);
            if (cycle == null) {
                continue;
            }
            switch (cycle) {
                case "Y": {
                    timeTagCount++;
                    break;
                }
                case "H": {
                    timeTagCount = timeTagCount + 2;
                    break;
                }
                case "Q": {
                    timeTagCount = timeTagCount + 4;
                    break;
                }
                case "M": {
                    timeTagCount = timeTagCount + 12;
                    break;
                }
            }
        }
        //判断当前评估对象范围下的执行计划是否已全部生成
        Long assessScope = (Long) this.getView().getFormShowParameter().getCustomParam("objectscope");
        QFilter[] filters = new QFilter[]{new QFilter("assessscope.id","=", assessScope)};
        ExecuteSchemeApplicationService executeSchemeApplicationService = new ExecuteSchemeApplicationService();
        //查询当前评估对象下是否生成了相应的考核执行计划
        int count = executeSchemeApplicationService.count(filters);
        //如果已生成的执行计划不少于可生成的执行计划--提示
        boolean allDatas = count >= timeTagCount;
        if (allDatas) {
            this.getView().showErrorNotification(ResManager.loadKDString("评估对象范围的考核执行计划已全部生成，无需再次新增", "ExecuterSchemeViewPlugin_6",
                    "opmc-epa-formplugin", new Object[0]));
            return;
        }
        // The add form opens in edit status as a plain FormShowParameter, because only
        // "epa_executescheme" gets a BaseShowParameter.
        this.addShowForm("epa_executescheme_add", OperationStatus.EDIT);
    }


    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        // The permission is checked before the callback id and result are read, so a user without
        // it sees the error whenever this plugin receives a confirm close, including Cancel.
        boolean hasPermission = PermissionServiceHelper.hasPermission(RequestContext.get().getCurrUserId(), "epa_excutescheme_entry"
                , "4715e1f1000000ac");
        if (hasPermission) {
            if ("listoperation".equals(e.getCallBackId()) && e.getResult().equals(MessageBoxResult.Yes)) {
                OperateOption operateOption = OperateOption.create();
                // The systeminvoke flag is passed as an operation variable to the confirmdelete
                // operation invoked next.
                operateOption.setVariableValue("systeminvoke", "true");
                //删除考核对象-明细分录
                this.getView().invokeOperation("confirmdelete", operateOption);
                IEntryOperate entryOperate = this.getView().getModel();
                int selectRow = entryOperate.getEntryCurrentRowIndex(TREEENTRYENTITY);
                DynamicObject currentRowEntity = entryOperate.getEntryRowEntity(TREEENTRYENTITY, selectRow);
                if (currentRowEntity == null) {
                    return;
                }
                //删除考核执行计划
                Long excuteId = currentRowEntity.getLong(EXECUTESCHEME_ID);
                ExecuteSchemeApplicationService executeSchemeApplicationService = new ExecuteSchemeApplicationService();
                // Only a non-null, non-zero plan id is deleted; a row with an empty executescheme
                // reference is skipped.
                if (excuteId != null && Long.compare(excuteId,NO_PLAN_ID) != 0){
                    executeSchemeApplicationService.deleteById(excuteId);
                }

                Long schemeId = (Long) this.getView().getFormShowParameter().getCustomParam("schemeId");
                // Decides between a full rebuild and simply clearing the grid, based on whether
                // the scheme still has any plans left.
                DynamicObject[] datas = executeSchemeApplicationService
                        .queryListBySchemeId(schemeId, "");
                if(datas.length>0){
                    this.getTreeEntryEntityData();
                }else{
                    TreeEntryGrid treeEntryGrid = this.getControl(TREEENTRYENTITY);
                    IDataModel gridModel = treeEntryGrid.getModel();
                    gridModel.deleteEntryData(TREEENTRYENTITY);
                }
                // The parent view is refreshed and its pending actions are sent, so that its
                // counters and lists reflect the deletion.
                this.getView().getParentView().updateView();
                this.getView().sendFormAction(this.getView().getParentView());
            }
        }
        else {
            String str = ResManager.loadKDString("无“考核执行计划”的“删除”权限，请联系管理员。", "ExecuterSchemeViewPlugin_7",
                     "opmc-epa-formplugin", new Object[0]);
            this.getView().showErrorNotification(str);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // 填充表格的数据
        if(!HRStringUtils.equals("donothing_delete", args.getOperateKey())
                && !HRStringUtils.equals("confirmdelete", args.getOperateKey())){
           this.getTreeEntryEntityData();
        }
    }

    /***
     *   修改考核计划
     *
     * @param executescheme 考核执行计划ID
     */
    private void addShowForm(Long executescheme) {
        Long schemeId = (Long) this.getView().getFormShowParameter().getCustomParam("schemeId");
        // The org and adminorg parameters go through string concatenation before parseLong, so
        // either a Long or a numeric string is accepted; a missing value becomes the text "null"
        // and does not parse.
        Long orgId = Long.parseLong(this.getView().getFormShowParameter().getCustomParam("org") + "");
        Long adminId = Long.parseLong(this.getView().getFormShowParameter().getCustomParam("adminorg") + "");
          //修改页面
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId("epa_executescheme");
        showParameter.setPkId(executescheme);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("schemeId",schemeId);
        showParameter.setCustomParam("org",orgId);
        showParameter.setCustomParam("adminorg",adminId);
        // Action id "epa_executescheme" routes the modal's return value to closedCallBack.
        showParameter.setCloseCallBack(new CloseCallBack(this, "epa_executescheme"));
        // The cached sub-view id is used once: the card tag parameters are copied from that view
        // and the entry is removed, so a later form does not pick up stale tags.
        String subViewId = this.getView().getPageCache().get("currentOperationSubview");
        if (!StringUtils.isEmpty(subViewId)) {
            IFormView view = this.getView().getView(subViewId);
            showParameter.setCustomParam("cardShowTag", view.getFormShowParameter().getCustomParam("cardShowTag"));
            showParameter.setCustomParam("cardShowTagId", view.getFormShowParameter().getCustomParam("cardShowTagId"));
            this.getView().getPageCache().remove("currentOperationSubview");
        }
        this.getView().showForm(showParameter);
    }

    /***
     *  批量新增考核计划
     *
     * @param formId 表单ID（批量新增的表单ID）
     * @param status 页面状态
     */
    private void addShowForm(String formId, OperationStatus status) {
        Long schemeId = (Long) this.getView().getFormShowParameter().getCustomParam("schemeId");
        Long scope = (Long)this.getView().getFormShowParameter().getCustomParam("objectscope");
        Long orgId = Long.parseLong(this.getView().getFormShowParameter().getCustomParam("org") + "");
        Long adminId = Long.parseLong(this.getView().getFormShowParameter().getCustomParam("adminorg") + "");
        Long cycleType = (Long) this.getView().getFormShowParameter().getCustomParam("cycletype");
        //跳FormShowParameter页面
        FormShowParameter showParameter = "epa_executescheme".equals(formId) ?
                new BaseShowParameter() : new FormShowParameter();
        showParameter.setFormId(formId);
        showParameter.setStatus(status);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("schemeId",schemeId);
        //考核期间
        showParameter.setCustomParam("cycletype", cycleType);
        //范围
        showParameter.setCustomParam("objectscope", scope);
        showParameter.setCustomParam("org", orgId);
        showParameter.setCustomParam("adminorg", adminId);
        // The action id is "epa_executescheme" even for the add form; closedCallBack handles both
        // ids in the same case.
        showParameter.setCloseCallBack(new CloseCallBack(this, "epa_executescheme"));
        String subViewId = this.getView().getPageCache().get("currentOperationSubview");
        if (!StringUtils.isEmpty(subViewId)) {
            IFormView view = this.getView().getView(subViewId);
            showParameter.setCustomParam("cardShowTag", view.getFormShowParameter().getCustomParam("cardShowTag"));
            showParameter.setCustomParam("cardShowTagId", view.getFormShowParameter().getCustomParam("cardShowTagId"));
            this.getView().getPageCache().remove("currentOperationSubview");
        }
        this.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {

        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        // A child form closed without return data causes no refresh and leaves the page-cache
        // flags untouched.
        if(null==returnData){
            return;
        }
        switch(actionId){
            case "epa_executescheme":
            case "epa_executescheme_add":
                // A Map return carries the number of created plans under "success", which is shown
                // in the parent view before the tip counts are recomputed.
                if(returnData instanceof Map){
                    Integer success = (Integer)((Map)returnData).get("success");
                    String message = MessageFormat.format(ResManager.loadKDString("新增考核执行计划成功，总条数：{0}。","ExecuterSchemeViewPlugin_8", "opmc-epa-formplugin",new Object[0]),success+"");
                    this.getView().getParentView().showSuccessNotification(message);
                    this.setTipsContent();
                }
                // Re-runs the panel choice and the tree rebuild, so newly created plans appear as
                // tree rows before the permission lookup below searches them.
                this.showEmptyOrHasData();
                String isSameSettings = getView().getPageCache().get("isSameSettings");
                // A Long return is the saved plan's id. Preset permissions are saved only when the
                // isSameSettings flag is "0" and the rebuilt tree has a row for that id.
                if (returnData instanceof Long && "0".equals(isSameSettings)){
                    DynamicObject value = this.getView().getModel().getDataEntity(Boolean.TRUE);
                    DynamicObjectCollection treeentryentity = value.getDynamicObjectCollection(TREEENTRYENTITY);
                    Optional<DynamicObject> entityWithId = treeentryentity.stream().filter(entry ->
                            entry.getLong(EXECUTESCHEME_ID) == (Long) returnData).findFirst();
                    if (entityWithId.isPresent()){
                        this.savePermissionSettings(entityWithId);
                        // After the permissions are saved, the permission page opens only when the
                        // isToPermission flag is "1".
                        if("1".equals(this.getView().getPageCache().get("isToPermission"))){
                            this.showPermissionSetting(String.valueOf(returnData));
                        }
                    }
                }
                // The flags are cleared on every close that returns data, so they cannot carry
                // over to the next form.
                getView().getPageCache().remove("isToPermission");
                getView().getPageCache().remove("isSameSettings");
                getView().getPageCache().remove("updatePermissType");
                // Asks the parent to refresh so its own lists pick up the changes.
                getView().getParentView().invokeOperation("refresh");
                this.getView().sendFormAction(this.getView().getParentView());
                break;
            default: break;
        }
    }

    /***
     *  保存执行计划的预置权限设置
     *
     * @param entityWithId 执行计划所在的分录行
     */
    private void savePermissionSettings(Optional<DynamicObject> entityWithId) {
        // Builds the default permission configuration from the row's plan, adjusts it for the
        // assess form, and inserts it.
        DynamicPermissionConfigVO dynamicPermissionConfigVO =
                PresetPermissionUtils.setDynamicPermissionConfigVO(entityWithId.get().getDynamicObject("executescheme"));
        long executeSchemeId = entityWithId.get().getLong(EXECUTESCHEME_ID);
        ExecuteSchemeApplicationService executeSchemeApplicationService = new ExecuteSchemeApplicationService();
        DynamicObject assessForm = executeSchemeApplicationService.queryAssessForm(executeSchemeId);
        if (null != assessForm){
            String scoreCalcWay = assessForm.getString("scorecalcway");
            // Only when the assess form's score calculation way equals AVG_WEIGHT are the weight
            // field entries rewritten before the insert.
            if (ScoreCalcWayEnum.AVG_WEIGHT.getValue().equals(scoreCalcWay)){
                this.modifyWeightFieldPermission(dynamicPermissionConfigVO);
            }
        }
        DynPermissionConfigService dynPermissionConfigService = new DynPermissionConfigService();
        dynPermissionConfigService.insertDynamicPermission(dynamicPermissionConfigVO);

    }

    /***
     *  处于按权重计算成绩时，调整权重相关字段的默认操作权限。权重相关字段默认“字段显示设置”为“关闭”、“字段可修改设置”为“不可修改”、“字段必填设置”为“不必录”
     * @param dynamicPermissionConfigVO 权限配置
     */
    private void modifyWeightFieldPermission(DynamicPermissionConfigVO dynamicPermissionConfigVO) {
        // Walks every area of every key and every field entry; the entries are changed in place
        // inside the same VO that savePermissionSettings inserts.
        Map<Long, List<ContentAreaEntry>> contentAreaEntriesMap = dynamicPermissionConfigVO.getContentAreaEntriesMap();
        for (Map.Entry<Long, List<ContentAreaEntry>> areaEntry : contentAreaEntriesMap.entrySet()) {
            List<ContentAreaEntry> areaEntryList = areaEntry.getValue();
            for (ContentAreaEntry contentAreaEntry : areaEntryList) {
                List<ContentFieldEntry> fieldEntryList = contentAreaEntry.getFieldEntries();
                for (ContentFieldEntry contentFieldEntry : fieldEntryList){
                    Long fieldId = contentFieldEntry.getAreaFieldId();
                    //权重字段
                    if (FieldEnum.WEIGHT.getValue().equals(fieldId)){
                        contentFieldEntry.setFieldDisplay(false);
                        contentFieldEntry.setFieldDisplaySetting(FieldDisplayEnum.CLOSE_CAN_OPEN.getValue());
                        contentFieldEntry.setFieldModify(false);
                        contentFieldEntry.setFieldUpdateSetting(FieldUpdateEnum.NONE.getValue());
                        contentFieldEntry.setFieldMustInput(false);
                        contentFieldEntry.setFieldRequiredSetting(FieldRequiredEnum.NONE.getValue());
                    }
                }
            }
        }
    }

    /***
     *  生成流程权限设置 页面
     *
     * @param executeschemeId 考核执行计划
     */
    private void showSettingPermissionPage(String executeschemeId) {
        BaseShowParameter baseShowParameter = new BaseShowParameter();
        baseShowParameter.setFormId("epa_processpermsetting");
        baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // The page id joins the current page id, the form id and the plan id, so each plan gets
        // its own tab and reopening the same plan targets the same page id.
        baseShowParameter.setPageId(this.getView().getPageId() + "epa_processpermsetting" + executeschemeId);
        baseShowParameter.setCustomParam("executeschemeId", executeschemeId);
        ExecuteSchemeApplicationService executeSchemeApplicationService = new ExecuteSchemeApplicationService();
        DynamicObject executescheme = executeSchemeApplicationService.queryOne(
                "id,name,assessform,perfworkflow,perfworkflow.flowentry", Long.valueOf(executeschemeId));

        // Looks for the current-version process permission setting that matches this plan, its
        // assess form and its workflow.
        DynamicObject permissionObj = BusinessDataServiceHelper.loadSingle("epa_processpermsetting"
                , "id", new QFilter[]{new QFilter("excutescheme", "=", Long.valueOf(executeschemeId)).and(new QFilter("assessform"
                        , "=", executescheme.getLong("assessform.id"))).and(new QFilter("perfworkflow", "=",
                                executescheme.getLong("perfworkflow.id")).and(new QFilter("iscurrentversion", "=", "1")))});

        // No match opens a new setting; a match opens the existing one in edit status with view
        // bill status.
        if (permissionObj == null) {
            baseShowParameter.setStatus(OperationStatus.ADDNEW);
        } else {
            baseShowParameter.setPkId(permissionObj.getPkValue());
            baseShowParameter.setStatus(OperationStatus.EDIT);
            baseShowParameter.setBillStatus(BillOperationStatus.VIEW);
        }
        this.getView().showForm(baseShowParameter);
    }

    /***
     * 批量新增情况提示
     */
    private void setTipsContent() {
        // Updates the parent view's progress label, the addbatch button and the panel style, and
        // enables or disables this view's add button.
        AssessSchemeApplicationService assessSchemeApplicationService = new AssessSchemeApplicationService();
        Long schemeId = (Long) this.getView().getFormShowParameter().getCustomParam("schemeId");
        //方案考核期间
        DynamicObject scheme = assessSchemeApplicationService.queryOne("cycletype,cycletype.number," +
                "periodconfentity,periodconfentity.pcycletype,periodconfentity.pcycletype.name", schemeId);
        DynamicObjectCollection periodconfentity = scheme.getDynamicObjectCollection("periodconfentity");
        if (periodconfentity.size() == 0) {
            //(考核期间未定义)
            periodconfentity = new DynamicObjectCollection();
            DynamicObject periodconf = assessSchemeApplicationService.generateEmptyEntryDynamicObject("periodconfentity");
            periodconf.set("pcycletype",scheme.get("cycletype"));
            periodconfentity.add(periodconf);
        }
        int timeTagCount = 0;
        for (DynamicObject data : periodconfentity) {
            String pcycleTypeNumber = data.getString(PCYCLETYPE_NUMBER);
            if (pcycleTypeNumber == null) {
                continue;
            }
            String cycle = TAG_MAP.get(pcycleTypeNumber);
            if (cycle == null) {
                continue;
            }
            switch (cycle) {
                case "Y": {
                    timeTagCount++;
                    break;
                }
                case "H": {
                    timeTagCount = timeTagCount + 2;
                    break;
                }
                case "Q": {
                    timeTagCount = timeTagCount + 4;
                    break;
                }
                case "M": {
                    timeTagCount = timeTagCount + 12;
                    break;
                }
            }
        }
        //根据方案中的模型考核对象去查询
        ObjectScopeApplicationService objectScopeApplicationService = new ObjectScopeApplicationService();
        DynamicObject[] objectScopes = objectScopeApplicationService.queryListBySchemeId(schemeId);
        ExecuteSchemeApplicationService executeSchemeApplicationService = new ExecuteSchemeApplicationService();
        // 执行计划
        DynamicObject[] datas = executeSchemeApplicationService
                .queryListBySchemeId(schemeId, null);
        // Total expected plans is the per-scope tag count times the number of object scopes in the
        // scheme. Example: Y and Q give 5; with 3 scopes the total is 15.
        int allSize = timeTagCount * objectScopes.length;
        int initSize = 0;
        String message = "";
        // With no plans at all, only the pending message "0/total" is set; the enabled state of
        // the add and addbatch buttons is left as it was.
        if(!ObjectUtils.isEmpty(datas) && datas.length>0){
            //当前已新增数量等于总计划数量禁用新增按钮
            boolean allDatas = datas.length >= allSize;
            //已新增
            initSize = datas.length;
            if (allDatas) {
                // 新增完成：（8/8）
                message = MessageFormat.format(ResManager.loadKDString("明细计划全部新增完成：（{0}/{1}）。",
                        "ExecuterSchemeViewPlugin_10", "opmc-epa-formplugin", new Object[0]), initSize, allSize + "");
                this.getView().getParentView().setEnable(Boolean.FALSE, "addbatch");

                Map<String,Object> bcstyle = new HashMap<>(16);
                bcstyle.put("bc","#DCFAE4");
                this.getView().getParentView().updateControlMetadata("flexpanelap41", bcstyle);
            }else{
                //待新增：（0/8）
                message = MessageFormat.format(ResManager.loadKDString("明细计划待新增：（{0}/{1}）。",
                        "ExecuterSchemeViewPlugin_11", "opmc-epa-formplugin", new Object[0]), initSize, allSize + "");
                this.getView().getParentView().setEnable(Boolean.TRUE, "addbatch");
                //背景色修改
                Map<String,Object> bcstyle = new HashMap<>(16);
                bcstyle.put("bc","#FFF1D4");
                this.getView().getParentView().updateControlMetadata("flexpanelap41", bcstyle);
            }
            Long assessScope = (Long)this.getView().getFormShowParameter().getCustomParam("objectscope");
            // Counts only this scope's plans. The comparison unboxes assessScope, so the
            // objectscope parameter must be present.
            long count = Arrays.stream(datas).filter(data -> data.getLong(ASSESSSCOPE_ID) == assessScope).count();
            // Example: 5 expected per scope and 5 plans here disables this view's add button and
            // greys its font; with fewer, add is enabled again.
            boolean childFlag = count >= timeTagCount;
            if (childFlag){
                this.getView().setEnable(Boolean.FALSE, "add");
                Map<String,Object> fcstyle = new HashMap<>(16);
                fcstyle.put("fc","#cccccc");
                this.getView().updateControlMetadata("add", fcstyle);
            }else {
                this.getView().setEnable(Boolean.TRUE, "add");
            }
        }else{
            message = MessageFormat.format(ResManager.loadKDString("明细计划待新增：（{0}/{1}）。",
                    "ExecuterSchemeViewPlugin_11", "opmc-epa-formplugin", new Object[0]), initSize, allSize + "");
        }

        // The message goes to the parent's "content" label, which is refreshed together with the
        // styled panel and this view's toolbar.
        Label resultLab = this.getView().getParentView().getControl("content");
        resultLab.setText(message);
        this.getView().getParentView().updateView("flexpanelap41");
        this.getView().getParentView().updateView("content");
        this.getView().updateView("advcontoolbarap");
        this.getView().updateView("add");
    }

    /***
     * 权限设置
     *
     * @param executeschemeId 执行计划
     */
    private void showPermissionSetting(String executeschemeId) {
        // The id arrives as a string; Long.valueOf requires it to be numeric.
        Long executeSchemeId = Long.valueOf(executeschemeId);
        ExecuteSchemeApplicationService executeSchemeApplicationService = new ExecuteSchemeApplicationService();
        DynamicObject executescheme = executeSchemeApplicationService.queryOne(
                "id,name,assessform,perfworkflow,perfworkflow.flowentry,number", executeSchemeId);
        if (executescheme == null) {
            return;
        }
        //如果已配置，进入权限配置界面
        IFormView rightListView = this.getView().getView(executeschemeId);
        if (rightListView  == null) {
            String operName = ResManager.loadKDString("重复设置", "ExecuterSchemeViewPlugin_12", "opmc-epa-formplugin", new Object[0]);
            if (this.checkMutex(executeSchemeId, executescheme.getString("name"), operName)) {
                return;
            }
        }
        FormShowParameter baseShowParameter = new FormShowParameter();
        baseShowParameter.setFormId("epa_permissionsetting");
        baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // This page id combines the form id, this page's cache page id and the plan id, so each
        // plan gets its own tab.
        baseShowParameter.setPageId("epa_permissionsetting" + this.getPageCache().getPageId() + executeschemeId);
        baseShowParameter.setCustomParam("executeschemeId", executeschemeId);

        // Loads the dynamic permission records bound with bindtype "1" for this plan, form and
        // workflow, newest first; element 0 is passed on as the setting to edit, and without one
        // the page, which cannot load, is not opened.
        DynamicObject[] processpermsetting = BusinessDataServiceHelper.load("epa_dynamicpermission", "id"
                , new QFilter[]{new QFilter("excutescheme", "=", executeSchemeId)
                        .and(new QFilter("assessform", "=", executescheme.getLong("assessform.id")))
                        .and(new QFilter("perfworkflow", "=", executescheme.getLong("perfworkflow.id")))
                        .and(new QFilter("bindtype", "=", "1"))}, "createtime desc");
        if (processpermsetting.length == 0) {
            return;
        }
        baseShowParameter.setCustomParam("BATCH_SETTING", false);
        baseShowParameter.setCustomParam("processpermsetting", processpermsetting[0].getLong("id"));
        baseShowParameter.setCustomParam("locknumber", executescheme.getString("name"));
        long currUserId = RequestContext.get().getCurrUserId();
        String checkRightAppId = this.getView().getFormShowParameter().getCheckRightAppId();
        // Modify permission opens the page in edit status, otherwise view permission opens it
        // read-only, and with neither an error is shown and nothing opens.
        boolean hasModfyPermission = PermissionServiceHelper.checkPermission(currUserId, checkRightAppId, "epa_scheme", "4715a0df000000ac");
        boolean hasViewPermission = PermissionServiceHelper.checkPermission(currUserId, checkRightAppId, "epa_scheme", "47150e89000000ac");
        if (hasModfyPermission) {
            baseShowParameter.setCustomParam("status", OperationStatus.EDIT.toString());
        } else  {
            if (hasViewPermission) {
                baseShowParameter.setCustomParam("status", OperationStatus.VIEW.toString());
            } else {
                this.getView().showErrorNotification(ResManager.loadKDString("无“考核计划”的“查询”权限，请联系管理员。", "ExecuterSchemeViewPlugin_13", "opmc-epa-formplugin", new Object[0]));
                return;
            }
        }

        this.getView().showForm(baseShowParameter);
    }


    /***
     *  权限设置互斥检验，当前始终返回通过
     *
     * @param executeSchemeId 考核执行计划
     * @param executeSchemeName 考核执行计划名称
     * @param operName 操作名
     * @return {result: true}
     */
    private Map<String, String> requiredPermissionMutex(Long executeSchemeId, String executeSchemeName, String operName) {
        // The arguments do not affect the result: the map always holds result "true" and has no
        // "errmsg" entry.
        Map<String, String> result = new HashMap<>(16);
        result.put("result", "true");
        return result;
    }

    /***
     *  检查互斥
     *
     * @param executeSchemeId 考核执行计划
     * @param executeSchemeName 考核执行计划名称
     * @param operName 操作名
     * @return 是否互斥
     */
    private boolean checkMutex(long executeSchemeId, String executeSchemeName, String operName) {
        // Returns true, meaning the operation is blocked, only when the result entry is not
        // "true"; the errmsg value is then shown as the error.
        Map<String, String> lockResult = this.requiredPermissionMutex(executeSchemeId, executeSchemeName, operName);
        if (!"true".equals(lockResult.get("result"))) {
            this.getView().showErrorNotification(lockResult.get("errmsg"));
            return true;
        } else {
            return false;
        }
    }
}
