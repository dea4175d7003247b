/*
 * Shows three bid bill to-do counts and opens the matching list when one is clicked. afterBindData
 * gets the id sets ids1 to ids3 from getBidbillTodoInfos, writes each size into the labels num1 to
 * num3, and caches a serialized "id in" filter under the same key. click reads that filter back
 * from the page cache and opens the quo_bidbill list in a new main tab. A label whose set is null
 * keeps its text and gets no cached filter, so clicking it opens nothing.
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
import kd.scm.quo.service.QuoBidbillServiceImp;

/**
 * desc: 竞价待办插件类
 * name：QuoBidbillTodoPlugin
 */
public class QuoBidbillTodoPlugin extends AbstractFormPlugin {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The control keys double as page cache keys for each counter's filter in afterBindData
        // and click.
        this.addClickListeners("num1");
        this.addClickListeners("num2");
        this.addClickListeners("num3");
    }

    /*
     * 重写afterBindData方法
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        QuoBidbillServiceImp quoBidbillService = new QuoBidbillServiceImp();
        Set<Long> ids1 = null, ids2 = null, ids3 = null;
        Map<String, Set> resultMap = quoBidbillService.getBidbillTodoInfos();
        if (resultMap != null) {
            ids1 = resultMap.get("ids1");
            ids2 = resultMap.get("ids2");
            ids3 = resultMap.get("ids3");
        }
        Label num1 = (Label) this.getView().getControl("num1");
        if (ids1 != null) {
            num1.setText(String.valueOf(ids1.size()));
            QFilter qFilter1 = new QFilter("id", "in", ids1);
            // The filter is stored as a serialized string because the page cache holds strings;
            // click rebuilds it with fromSerializedString.
            this.getPageCache().put("num1", qFilter1.toSerializedString());
        }
        Label num2 = (Label) this.getView().getControl("num2");
        if (ids2 != null) {
            num2.setText(String.valueOf(ids2.size()));
            QFilter qFilter2 = new QFilter("id", "in", ids2);
            this.getPageCache().put("num2", qFilter2.toSerializedString());
        }
        Label num3 = (Label) this.getView().getControl("num3");
        if (ids3 != null) {
            num3.setText(String.valueOf(ids3.size()));
            QFilter qFilter3 = new QFilter("id", "in", ids3);
            this.getPageCache().put("num3", qFilter3.toSerializedString());
        }
    }

    /*
     * 页面事件方法执行
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        switch (key) {
        case "num1":
        case "num2":
        case "num3":
            // A null entry means no id set was returned for this counter, so no list is opened.
            String qFilterStr = this.getPageCache().get(key);
            if (qFilterStr != null) {
                QFilter qFilter = QFilter.fromSerializedString(this.getPageCache().get(key));
                OpenFormUtil.openListPage(this.getView(), "quo_bidbill", ShowType.MainNewTabPage, null, qFilter, null);
            }
            break;
        default:
            break;
        }
    }
}
