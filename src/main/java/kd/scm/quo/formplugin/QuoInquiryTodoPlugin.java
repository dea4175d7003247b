/*
 * Shows three counts of pending inquiry items on labels and opens a filtered inquiry list when a
 * count is clicked. After data binding, one service call returns up to three id sets keyed ids1 to
 * ids3. Each set's size goes onto the matching label, and an id-in filter built from that set is
 * serialized into the page cache under the label's key. A later click on that label reads the
 * cached filter back and opens the quo_inquiry list in a new main tab, so a click only acts once
 * afterBindData has cached a filter.
 */
package kd.scm.quo.formplugin;

import java.util.EventObject;
import java.util.Map;
import java.util.Set;

import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.scm.common.util.OpenFormUtil;
import kd.scm.quo.service.QuoInquiryServiceImp;

/**
 * 询报价待办单据插件中的控件
 */
public class QuoInquiryTodoPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Each label is registered so that click receives its events; these keys must match the
        // page cache keys written in afterBindData.
        this.addClickListeners(new String[]{"num1"});
        this.addClickListeners(new String[]{"num2"});
        this.addClickListeners(new String[]{"num3"});
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        QuoInquiryServiceImp quoInquiryServiceImp = new QuoInquiryServiceImp();
        Set<Long> ids1 = null;
        Set<Long> ids2 = null;
        Set<Long> ids3 = null;
        // The map may be null, and any missing key leaves its set null, so that label keeps its
        // default text and gets no cached filter.
        Map<String, Set> resultMap = quoInquiryServiceImp.getInquiryTodoInfos();
        if (resultMap != null) {
            ids1 = resultMap.get("ids1");
            ids2 = resultMap.get("ids2");
            ids3 = resultMap.get("ids3");
        }

        Label num1 = this.getView().getControl("num1");
        if (ids1 != null) {
            num1.setText(String.valueOf(ids1.size()));
            // The filter is cached as a string because the page cache stores strings; for example,
            // a set of 3 ids gives label text 3 and a filter matching exactly those 3 ids.
            QFilter qFilter1 = new QFilter("id", "in", ids1);
            this.getPageCache().put("num1", qFilter1.toSerializedString());
        }

        Label num2 = this.getView().getControl("num2");
        if (ids2 != null) {
            num2.setText(String.valueOf(ids2.size()));
            QFilter qFilter2 = new QFilter("id", "in", ids2);
            this.getPageCache().put("num2", qFilter2.toSerializedString());
        }

        Label num3 = this.getView().getControl("num3");
        if (ids3 != null) {
            num3.setText(String.valueOf(ids3.size()));
            QFilter qFilter3 = new QFilter("id", "in", ids3);
            this.getPageCache().put("num3", qFilter3.toSerializedString());
        }
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        QFilter qFilter;
        switch (key) {
            case "num1":
            case "num2":
            case "num3":
                String qfilterStr = this.getPageCache().get(key);

                // No cached filter means afterBindData found no set for this label, so the click
                // opens nothing.
                if (qfilterStr != null) {
                    qFilter = QFilter.fromSerializedString(this.getPageCache().get(key));
                    OpenFormUtil.openListPage(this.getView(), "quo_inquiry", ShowType.MainNewTabPage, null, qFilter, null);
                }
                break;
            default:
                break;
        }
    }
}
