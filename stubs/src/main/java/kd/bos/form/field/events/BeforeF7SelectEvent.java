// Stand-in for the host platform's kd.bos.form.field.events.BeforeF7SelectEvent: a base data field is about to show its choices.
package kd.bos.form.field.events;

import java.util.EventObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class BeforeF7SelectEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final IDataEntityProperty property;
    private final ListShowParameter formShowParameter;

    public BeforeF7SelectEvent(Object source, IDataEntityProperty property, ListShowParameter parameter) {
        super(source);
        this.property = property;
        this.formShowParameter = parameter;
    }

    public IDataEntityProperty getProperty() {
        return property;
    }

    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    public void addCustomQFilter(QFilter filter) {
        formShowParameter.getListFilterParameter().getQFilters().add(filter);
    }
}
