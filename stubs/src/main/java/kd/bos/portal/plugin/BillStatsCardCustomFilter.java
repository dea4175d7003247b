// Stand-in for the host platform's kd.bos.portal.plugin.BillStatsCardCustomFilter: a home-page card's extra bill filter.
package kd.bos.portal.plugin;

import kd.bos.orm.query.QFilter;

public abstract class BillStatsCardCustomFilter {

    public abstract QFilter getCustomFilter();
}
