// Stand-in for the host platform's kd.bos.form.field.events.BeforeF7SelectListener: hears F7 selection of a base data field.
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {
    void beforeF7Select(BeforeF7SelectEvent evt);
}
