// Stand-in for the host platform's sub-entry type: an entry of an entry.
package kd.bos.entity;

public class SubEntryType extends EntityType {
    public SubEntryType(String name, String alias) {
        super(name, alias);
    }
}
