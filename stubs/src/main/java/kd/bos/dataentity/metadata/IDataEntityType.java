// Stand-in for the host platform's entity type interface.
package kd.bos.dataentity.metadata;

public interface IDataEntityType {
    String getName();

    IDataEntityType getParent();
}
