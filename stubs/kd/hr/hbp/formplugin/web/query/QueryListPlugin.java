// Stand-in for the HR layer's plug-in base of query lists.
package kd.hr.hbp.formplugin.web.query;

import kd.hr.hbp.formplugin.web.HRDataBaseList;

public abstract class QueryListPlugin extends HRDataBaseList {
}
