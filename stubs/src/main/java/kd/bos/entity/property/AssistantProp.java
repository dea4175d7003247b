// Stand-in for the host platform's kd.bos.entity.property.AssistantProp: an assistant-data reference.
package kd.bos.entity.property;

public class AssistantProp extends BasedataProp {

    public AssistantProp(String name, String kind, String baseEntityId) {
        super(name, kind, baseEntityId);
    }
}
