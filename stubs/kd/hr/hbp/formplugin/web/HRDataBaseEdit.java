// Stand-in for the HR layer's plug-in base of base-data and bill forms.
package kd.hr.hbp.formplugin.web;

import kd.bos.base.AbstractBasePlugIn;

public abstract class HRDataBaseEdit extends AbstractBasePlugIn {
}
