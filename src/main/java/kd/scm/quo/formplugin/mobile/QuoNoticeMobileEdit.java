/*
 * Mobile form plugin that fills the content HTML control on data load. It reads the content field
 * of the sou_notice record whose id is the form's primary key.
 */
package kd.scm.quo.formplugin.mobile;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.entity.datamodel.events.LoadDataEventArgs;
import kd.bos.form.control.Html;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class QuoNoticeMobileEdit extends AbstractMobFormPlugin{


    public void loadData(LoadDataEventArgs e){
        Object pkId = e.getPkId();
        Html html = (Html)getControl("content");
        // The query reads at most one row.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId()
                , "sou_notice"
                , "content", new QFilter[]{new QFilter("id", "=", pkId)}
                , "id"
                , 1)) {
            // If no record matches, the control keeps its current content. The try-with-resources
            // closes the DataSet in every case.
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                html.setConent(row.getString("content"));
            }
        }
    }
}
