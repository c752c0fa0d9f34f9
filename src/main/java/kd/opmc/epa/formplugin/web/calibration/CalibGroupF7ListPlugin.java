/*
 * Supplies the employee count column of the calibration group selection list. Before a page of
 * rows is packaged, the row ids are collected and one service call counts each group's calibration
 * objects, excluding deleted ones, into a shared map. When each cell of the employeecount text
 * column is packaged, the count is read back from that map by the row id. So beforePackageData
 * must run before packageData for the same page.
 */
package kd.opmc.epa.formplugin.web.calibration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.DynamicTextColumnDesc;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.opmc.epa.business.domain.calibration.service.CalibGroupObjDomainService;

/**
 * 校准组F7列表插件
 */
public final class CalibGroupF7ListPlugin extends HRDataBaseList {

    /**
     * Maps group id to its object count. It is filled in beforePackageData and read in
     * packageData. Entries are only added here and never removed.
     */
    private Map<Long, Integer> groupCountMap = new ConcurrentHashMap<>(16);

    @Override
    public void beforePackageData(BeforePackageDataEvent dataEvent) {
        super.beforePackageData(dataEvent);
        final DynamicObjectCollection pageData = dataEvent.getPageData();
        // A null or empty page needs no counts, so the service is not called.
        if( pageData == null || pageData.isEmpty() ){
            return;
        }

        List<Long> groupIds = new ArrayList<>(10);
        for(DynamicObject pageDatum : pageData){
            if(  pageDatum == null ){
                continue;
            }
            // The row id is the calibration group id, and the count map is keyed by it.
            long groupId = pageDatum.getLong("id");
            groupIds.add(groupId);
        }

        //查询校准组中校准对象人数
        final CalibGroupObjDomainService calibGroupObjDomainService = new CalibGroupObjDomainService();
        // A null result from the service is replaced by an empty map, so putAll below never
        // receives null.
        Map<Long, Integer> groupObjExcludeDel = ( calibGroupObjDomainService.countGroupObjExcludeDel(groupIds) == null ) ? new HashMap<>(16) : calibGroupObjDomainService.countGroupObjExcludeDel(groupIds);
        groupCountMap.putAll( groupObjExcludeDel );
    }

    @Override
    public void packageData(PackageDataEvent evt) {
        super.packageData(evt);
        final Object source = evt.getSource();
        // Only dynamic text columns are computed here. Other sources keep the value the superclass
        // packaged.
        if( source instanceof DynamicTextColumnDesc ){
            DynamicTextColumnDesc columnDesc = (DynamicTextColumnDesc)source;
            long pkid = evt.getRowData().getLong("id");
            switch (columnDesc.getKey()){
                case "employeecount":
                    //校准对象人数,count
                    evt.setFormatValue(Objects.isNull(groupCountMap.get(pkid)) ? Integer.valueOf("0") : groupCountMap.get(pkid));
                    break;
            }
        }
    }
}
