/*
 * Backs the dialog that adds an area to an assessment form. When the areareg picker opens, it
 * hides areas already used as often as their quantity limit allows in the parent's areaconfentry
 * rows. It also hides four fixed configuration records and any record whose businesspurpose and
 * businesstype differ from the set values. Choosing an area copies its name into areacustname. On
 * the ok operation that name is checked against the "nameSet" entry in the parent page cache, and
 * the operation is cancelled on a duplicate. Otherwise afterDoOperation hands the dialog's data
 * entity back to the parent.
 */
package kd.opmc.epa.formplugin.web.assessrule;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.opmc.epa.common.constants.IntFormConstants;
import kd.opmc.epa.formplugin.web.utils.HashSetToStringUtils;

/**
 * add area plugin for assess form
 */
public final class AddAreaDynamicPlugin extends HRDynamicFormBasePlugin implements BeforeF7SelectListener
{
    /**
     * Property on the area record holding how many times the area may appear in the parent's area
     * entry; a value of zero or less puts no limit on the area.
     */
    private static final String QUANTITY_LIMIT = "quantitylimit";
    private static final String BUSINESS_PURPOSE = "businesspurpose";
    /**
     * Value that the picker filter requires for businesspurpose.
     */
    private static final String BUSINESS_PURPOSE_EVAL_FORM = "1";
    private static final String BUSINESS_TYPE = "businesstype";
    /**
     * Value that the picker filter requires for businesstype.
     */
    private static final String BUSINESS_TYPE_PERSONAL = "1";

    /**
     * register listener of area field
     *
     * @param e event
     */
    @Override
    public void registerListener(EventObject e)
    {
        super.registerListener(e);
        BasedataEdit areaReg = this.getControl("areareg");
        // Registering this plugin is what makes beforeF7Select run when the areareg picker opens.
        areaReg.addBeforeF7SelectListener(this);
    }

    /**
     * reject duplicate area names on confirm
     *
     * @param args before operate arguments
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args)
    {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String key = operate.getOperateKey();
        String name = this.getModel().getDataEntity().getString("areacustname");
        if (StringUtils.equals(key, "ok"))
        {
            //check again on the page of the assessment form
            String nameString = this.getView().getParentView().getPageCache().get("nameSet");
            Set<String> nameSet = HashSetToStringUtils.getHashSet(nameString);
            if (nameSet.contains(name))
            {
                this.getView().showErrorNotification(ResManager.loadKDString("评估表单中区域的“名称”不支持重复。", "AddAreaDynamicPlugin_0", "opmc-epa-formplugin", new Object[0]));
                // Cancelling the ok operation stops the save and shows the error, so a duplicate
                // name is not accepted.
                args.setCancel(true);
            }
        }
    }

    /**
     * property changed
     *
     * @param propertyChangedArgs property changed arguments
     */
    @Override
    public void propertyChanged(PropertyChangedArgs propertyChangedArgs)
    {
        super.propertyChanged(propertyChangedArgs);
        String fieldKey = propertyChangedArgs.getProperty().getName();
        // Only the first entry of the change set is read; a cleared value returns here, so
        // clearing areareg leaves areacustname as it was.
        Object newValue = propertyChangedArgs.getChangeSet()[0].getNewValue();
        if (newValue == null)
        {
            return;
        }
        if ("areareg".equals(fieldKey))
        {
            // Fills areacustname with the chosen area's name; this is the value the duplicate
            // check in beforeDoOperation tests.
            this.getModel().setValue("areacustname", ((DynamicObject) newValue).get("name"));
        }
    }

    /**
     * return data to parent on confirm
     *
     * @param args after operate arguments
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args)
    {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if ("ok".equals(operateKey))
        {
            // The whole data entity of the dialog, including areareg and areacustname, is passed
            // to the parent view on ok.
            this.getView().returnDataToParent(this.getModel().getDataEntity());
        }
    }

    /**
     * before f7 select
     *
     * @param beforeF7SelectEvent event
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent)
    {
        String f7Name = beforeF7SelectEvent.getProperty().getName();
        if ("areareg".equals(f7Name))
        {
            // Reads the rows from the parent form's model, because the area entry being counted
            // belongs to the parent and not to this dialog.
            DynamicObjectCollection areaConfEntry = this.getView().getParentView().getModel().getEntryEntity("areaconfentry");
            Map<Long, Integer> areaCountMap = new HashMap<>(16);
            Map<Long, Integer> areaLimitMap = new HashMap<>(16);
            for (DynamicObject row : areaConfEntry)
            {
                DynamicObject areaRegObj = row.getDynamicObject("areareg");
                Long areaId = (Long) areaRegObj.getPkValue();
                // Counts how many rows use each area id; for example, two rows with area 100 give
                // {100=2}.
                areaCountMap.merge(areaId, 1, Integer::sum);
                if (!areaLimitMap.containsKey(areaId))
                {
                    // The limit is taken from the first row seen for each area, since every row of
                    // the same area points to the same record.
                    areaLimitMap.put(areaId, areaRegObj.getInt(QUANTITY_LIMIT));
                }
            }

            List<Long> idList = new ArrayList<>(10);
            for (Map.Entry<Long, Integer> entry : areaCountMap.entrySet())
            {
                Long areaId = entry.getKey();
                int count = entry.getValue();
                int limit = areaLimitMap.getOrDefault(areaId, 0);
                // An area is hidden only when it has a positive limit and is already used that
                // many times or more. With limit 2 and count 2 it is hidden; with limit 0 it is
                // never hidden.
                if (limit > 0 && count >= limit)
                {
                    idList.add(areaId);
                }
            }
            // These four fixed configuration records are always left out of the picker, whatever
            // the counts are.
            idList.add(IntFormConstants.EMPCONF_PK);
            idList.add(IntFormConstants.ACTCONF_PK);
            idList.add(IntFormConstants.INTERCONF_PK);
            idList.add(IntFormConstants.SIGCONF_PK);

            QFilter qFilter = new QFilter("id", "not in", idList);
            QFilter businessPurposeFilter = new QFilter(BUSINESS_PURPOSE, "=", BUSINESS_PURPOSE_EVAL_FORM);
            QFilter businessTypeFilter = new QFilter(BUSINESS_TYPE, "=", BUSINESS_TYPE_PERSONAL);
            // The three custom filters all apply together, so a record must pass every one of them
            // to be listed.
            beforeF7SelectEvent.addCustomQFilter(qFilter);
            beforeF7SelectEvent.addCustomQFilter(businessPurposeFilter);
            beforeF7SelectEvent.addCustomQFilter(businessTypeFilter);
        }
    }
}
