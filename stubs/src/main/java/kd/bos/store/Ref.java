// Stand-in internal: an unresolved reference (basedata id) held by a DynamicObject until first read.
package kd.bos.store;

public final class Ref {

    public final String entity;
    public final long id;

    public Ref(String entity, long id) {
        this.entity = entity;
        this.id = id;
    }
}
