// Stand-in for the host platform's kd.bos.entity.property.DateTimeProp: a date-time field (not a DateProp).
package kd.bos.entity.property;

import java.text.SimpleDateFormat;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DateTimeProp extends DynamicProperty {

    public DateTimeProp(String name, String kind) {
        super(name, kind);
    }

    public SimpleDateFormat getDateFormat() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    }
}
