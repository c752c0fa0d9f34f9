/*
 * A mutable holder of four area lists, each created empty so rows can be added at once. Getters
 * return the stored list itself, and setters replace it outright, possibly with null.
 */
package kd.opmc.epa.common.vo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The area rows ("areaconfentry") of an assessment form grouped by their area registration, from
 * which the permission presets of the content areas are built.
 */
public class AreaCollBO {
    /**
     * The lists hold raw area rows, and nothing here checks that a row's registration matches the
     * list it is in; adding to a list returned by a getter changes this holder.
     */
    private List<DynamicObject> normIndctrAreas = new ArrayList<>(10);
    private List<DynamicObject> plusMinusAreas = new ArrayList<>(10);
    private List<DynamicObject> attachAreas = new ArrayList<>(10);
    private List<DynamicObject> customAreas = new ArrayList<>(10);

    public List<DynamicObject> getNormIndctrAreas() {
        return this.normIndctrAreas;
    }

    public void setNormIndctrAreas(List<DynamicObject> normIndctrAreas) {
        this.normIndctrAreas = normIndctrAreas;
    }

    public List<DynamicObject> getPlusMinusAreas() {
        return this.plusMinusAreas;
    }

    public void setPlusMinusAreas(List<DynamicObject> plusMinusAreas) {
        this.plusMinusAreas = plusMinusAreas;
    }

    public List<DynamicObject> getAttachAreas() {
        return this.attachAreas;
    }

    public void setAttachAreas(List<DynamicObject> attachAreas) {
        this.attachAreas = attachAreas;
    }

    public List<DynamicObject> getCustomAreas() {
        return this.customAreas;
    }

    public void setCustomAreas(List<DynamicObject> customAreas) {
        this.customAreas = customAreas;
    }
}
