/*
 * Manages a strip of tab pages stored as rows of the "itementryentity" entry on a base view. Each
 * row holds a caption, a "select" flag and the page id of the child view it stands for. Adding
 * unselects every row and appends a selected one. The other methods go back to a given row: they
 * drop the rows after it, mark it selected, then hide "children" and show "currentap" on the last
 * remaining row's view. Base and child views are found by page id through the top view, and each
 * change is sent to the client through that top view.
 */
package kd.opmc.epa.formplugin.web.activitymanage.utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.util.ReflectionUtils;

public class ActivityTabsUtils {
    /**
     * Example: with rows A (selected) and B, calling with name "C" leaves A and B at "0" and adds
     * row C at "1" pointing at childPageId.
     */
    public static void addEntryEntityItem(IFormView view, String basePageId, String childPageId, String name) {
        IFormView baseView = view.getView(basePageId);
        if (baseView == null) {
            return;
        }
        IDataModel model = baseView.getModel();
        DynamicObjectCollection dynamicObjects = model.getEntryEntity(ITEM_ENTRY_ENTITY);
        //将所有的参数都设置成取消状态
        for (int index = 0; index < dynamicObjects.size(); index++) {
            // Unselecting first makes the new row the only one left with select "1".
            model.setValue(SELECT, "0", index);
        }
        //新增一行
        int[] newEntryRow = model.batchCreateNewEntryRow(ITEM_ENTRY_ENTITY, 1);
        for (int row : newEntryRow) {
            model.setValue(TEXT_FIELD, name, row);
            model.setValue(SELECT, "1", row);
            model.setValue(TABS_PAGE_ID, childPageId, row);
        }
        // Refreshing the grid and then sending the base view's actions through the top view is
        // what makes the new row appear on the client.
        baseView.updateView(ITEM_ENTRY_ENTITY);
        view.sendFormAction(baseView);
    }


    /**
     * Returns false when the base view is missing or a later tab cancels its close. A cancel
     * returns before deleteEntryRows or the final select runs.
     */
    public static boolean selectEntryEntityItem(IFormView view, String pageId, int selectIndex) {
        IFormView baseView = view.getView(pageId);
        if (baseView == null) {
            return false;
        }

        IDataModel model = baseView.getModel();
        DynamicObjectCollection dynamicObjects = model.getEntryEntity(ITEM_ENTRY_ENTITY);
        List<Integer> deleteList = new ArrayList<>(16);
        List<IFormView> closeList = new ArrayList<>(16);
        for (int index = 0; index < dynamicObjects.size(); index++) {
            // Example: with rows 0 to 3 and selectIndex 1, rows 2 and 3 are closed and removed. A
            // row whose page id no longer maps to an open view is not added to deleteList and
            // stays in the entry.
            if (index > selectIndex) {
                //选中位置后面的删除掉
                String tabPageId = dynamicObjects.get(index).getString("tabspageid");
                IFormView formView = view.getView(tabPageId);
                if (formView != null) {
                    BeforeClosedEvent e = new BeforeClosedEvent(formView);
                    FormViewPluginProxy service = formView.getService(FormViewPluginProxy.class);
                    // Firing the before-close event lets the child view's plugins cancel the close
                    // before close() is called.
                    service.fireBeforeClosed(e);
                    if (e.isCancel()) {
                        //有一个页签关闭时取消了，则立即停止返回
                        return false;
                    } else {
                        closeList.add(formView);
                        deleteList.add(index);
                    }
                }
            }
        }
        //将所有的参数都设置成取消状态
        for (int index = 0; index < dynamicObjects.size(); index++) {
            model.setValue(SELECT, "0", index);
        }
        for (IFormView formView : closeList) {
            formView.close();
        }
        // All collected indexes are deleted in one call, using their positions before deletion.
        int[] ints = deleteList.stream().mapToInt(Integer::intValue).toArray();
        model.deleteEntryRows(ITEM_ENTRY_ENTITY, ints);
        // selectIndex still points at the same row after deletion, because only rows after it were
        // removed.
        model.setValue(SELECT, "1", selectIndex);
        baseView.updateView(ITEM_ENTRY_ENTITY);
        view.sendFormAction(baseView);
        DynamicObjectCollection entryEntity = model.getEntryEntity(ITEM_ENTRY_ENTITY);
        //获取最后一行的页面ID
        if (!entryEntity.isEmpty()) {
            // The last remaining row's view gets the visibility switch, and its "children" panel
            // is hidden.
            DynamicObject dynamicObject = entryEntity.get(entryEntity.size() - 1);
            IFormView lastTabView = view.getView(dynamicObject.getString(TABS_PAGE_ID));
            if (lastTabView != null) {
                lastTabView.setVisible(false, CHILDREN);
                lastTabView.setVisible(true, CURRENTAP);
                view.sendFormAction(lastTabView);
            }
        }
        return true;
    }

    /**
     * 选择实体行
     * @param view 最上层的view 用来操作视图时使用
     * @param pageId 上层pageid
     * @param selectIndex 选择的index
     * @param formPlugin 插件
     * @param isForcedClose 是否强制关闭
     */
    public static void selectEntryEntityItem(IFormView view, String pageId, int selectIndex,IFormPlugin formPlugin,boolean isForcedClose) {
        // Unless isForcedClose is true, later tabs are first only tested with a before-close
        // event. On the first cancel, a confirm is shown and the method returns with every row and
        // view untouched. Forced, or with no cancel, it goes on to close and delete the later
        // tabs.
        IFormView baseView = view.getView(pageId);
        if (baseView == null) {
            return;
        }

        IDataModel model = baseView.getModel();
        DynamicObjectCollection dynamicObjects = model.getEntryEntity(ITEM_ENTRY_ENTITY);
        List<Integer> deleteList = new ArrayList<>(16);
        if(!isForcedClose) {
	        for (int index = 0; index < dynamicObjects.size(); index++) {
	            if (index > selectIndex) {
	                String tabPageId = dynamicObjects.get(index).getString("tabspageid");
	                IFormView formView = view.getView(tabPageId);
	                if (formView != null) {
	                    BeforeClosedEvent e = new BeforeClosedEvent(formView);
	                    FormViewPluginProxy service = formView.getService(FormViewPluginProxy.class);
	                    service.fireBeforeClosed(e);
	                    if (e.isCancel()) {
	                    	//提示用户是否放弃更改
	                    	Map<Integer,String> btnNameMaps = new HashMap<>();
	                    	btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("返回编辑", "ActivityTabsUtils_0",  "opmc-epa-formplugin", new Object[0]));
	                    	btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("直接退出", "ActivityTabsUtils_1",  "opmc-epa-formplugin", new Object[0]));
	                    	String msg = String.format(ResManager.loadKDString("检测到您有更改内容，确定不保存直接退出？\r\n如果不保存，将丢失这些更改。", "ActivityTabsUtils_2",  "opmc-epa-formplugin", new Object[0]));
		        	        // The answer to the confirm goes back to formPlugin under the callback
		        	        // id "breadclose". The "return to edit" and "exit directly" captions
		        	        // replace the default Cancel and Yes buttons.
		        	        baseView.showConfirm(msg, "", MessageBoxOptions.OKCancel, ConfirmTypes.Save, new ConfirmCallBackListener("breadclose",formPlugin),btnNameMaps);
	                        return;
	                    }
	                }
	            }
	        }
        }
        // This second pass raises no before-close event, so a forced close ignores any pending
        // changes in the later tabs.
        for (int index = 0; index < dynamicObjects.size(); index++) {
            model.setValue(SELECT, "0", index);
            if (index > selectIndex) {
                //选中位置后面的删除掉
                String tabPageId = dynamicObjects.get(index).getString("tabspageid");
                IFormView formView = view.getView(tabPageId);
                if (formView != null) {
					try {
						// getDeclaredMethod finds only an onClose declared on the view's runtime
						// class itself. If the class merely inherits it, NoSuchMethodException is
						// thrown, and it is rethrown as a KDBizException.
						Method onCloseMethod = formView.getClass().getDeclaredMethod("onClose");
						ReflectionUtils.makeAccessible(onCloseMethod);
						onCloseMethod.invoke(formView);
						// This drops the base view's page-cache entry keyed by "workFlowPageId"
						// plus the child page id. It also drops the child's own
						// "workFlowPageIdcacheKey" entry when one was passed to it.
						baseView.getPageCache().remove("workFlowPageId" + formView.getPageId());
						if (formView.getFormShowParameter().getCustomParam("workFlowPageIdcacheKey")!=null) {
							baseView.getPageCache().remove((String) formView.getFormShowParameter().getCustomParam("workFlowPageIdcacheKey"));
						}
					} catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
						throw new KDBizException(e,BosErrorCode.systemError);
					}
                    deleteList.add(index);
                }
            }
        }
        int[] ints = deleteList.stream().mapToInt(Integer::intValue).toArray();
        model.deleteEntryRows(ITEM_ENTRY_ENTITY, ints);
        model.setValue(SELECT, "1", selectIndex);
        baseView.updateView(ITEM_ENTRY_ENTITY);
        view.sendFormAction(baseView);
        DynamicObjectCollection entryEntity = model.getEntryEntity(ITEM_ENTRY_ENTITY);
        //获取最后一行的页面ID
        if (!entryEntity.isEmpty()) {
            DynamicObject dynamicObject = entryEntity.get(entryEntity.size() - 1);
            IFormView lastTabView = view.getView(dynamicObject.getString(TABS_PAGE_ID));
            if (lastTabView != null) {
                lastTabView.setVisible(false, CHILDREN);
                lastTabView.setVisible(true, CURRENTAP);
                view.sendFormAction(lastTabView);
            }
        }
    }
	/**
	 * Runs the same before-close checks as selectEntryEntityItem but never closes the child views.
	 * When clickCardEntry is "true", the later rows are kept and only the selection moves.
	 */
	public static void closeActivityPermissPage(IFormView view, String pageId, int selectIndex,String clickCardEntry) {
        IFormView baseView = view.getView(pageId);
        if (baseView == null) {
            return;
        }

        IDataModel model = baseView.getModel();
        DynamicObjectCollection dynamicObjects = model.getEntryEntity(ITEM_ENTRY_ENTITY);
        List<Integer> deleteList = new ArrayList<>(16);
        for (int index = 0; index < dynamicObjects.size(); index++) {
            if (index > selectIndex) {
                //选中位置后面的删除掉
                String tabPageId = dynamicObjects.get(index).getString("tabspageid");
                IFormView formView = view.getView(tabPageId);
                if (formView != null) {
                    BeforeClosedEvent e = new BeforeClosedEvent(formView);
                    FormViewPluginProxy service = formView.getService(FormViewPluginProxy.class);
                    service.fireBeforeClosed(e);
                    if (e.isCancel()) {
                        //有一个页签关闭时取消了，则立即停止返回
                        return;
                    } else {
                        deleteList.add(index);
                    }
                }
            }
        }
        //将所有的参数都设置成取消状态
        for (int index = 0; index < dynamicObjects.size(); index++) {
            model.setValue(SELECT, "0", index);
        }
        int[] ints = deleteList.stream().mapToInt(Integer::intValue).toArray();
        // The string comparison means that null or any other value counts as not "true", so the
        // rows are deleted.
        if(!"true".equals(clickCardEntry)) {
        	model.deleteEntryRows(ITEM_ENTRY_ENTITY, ints);
        }
        model.setValue(SELECT, "1", selectIndex);
        baseView.updateView(ITEM_ENTRY_ENTITY);
        view.sendFormAction(baseView);
        DynamicObjectCollection entryEntity = model.getEntryEntity(ITEM_ENTRY_ENTITY);
        //获取最后一行的页面ID
        if (!entryEntity.isEmpty()) {
            DynamicObject dynamicObject = entryEntity.get(entryEntity.size() - 1);
            IFormView lastTabView = view.getView(dynamicObject.getString(TABS_PAGE_ID));
            if (lastTabView != null) {
                lastTabView.setVisible(false, CHILDREN);
                lastTabView.setVisible(true, CURRENTAP);
                view.sendFormAction(lastTabView);
            }
        }
    }

    /**
     * This entry holds one row per tab in the strip.
     */
    private static final String ITEM_ENTRY_ENTITY = "itementryentity";

    /**
     * The select flag is "1" on the current tab and "0" on all others.
     */
    private static final String SELECT = "select";

    private static final String TEXT_FIELD = "textfield";

    /**
     * The loops read the same field through the literal "tabspageid", so renaming this value alone
     * would not change them.
     */
    private static final String TABS_PAGE_ID = "tabspageid";


    /**
     * These control keys are toggled on the view of the last remaining tab.
     */
    private static final String CHILDREN = "children";


    private static final String CURRENTAP = "currentap";
}
