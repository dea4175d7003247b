// Stand-in for the host platform's kd.bos.entity.property.PriceProp: a price field.
package kd.bos.entity.property;


public class PriceProp extends DecimalProp {

    public PriceProp(String name, String kind) {
        super(name, kind);
    }
}
