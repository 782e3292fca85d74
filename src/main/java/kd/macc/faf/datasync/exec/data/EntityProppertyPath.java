/*
 * Resolves a property's path name once and keeps only that string, so the serializable object does
 * not hold the property itself.
 */
package kd.macc.faf.datasync.exec.data;

import java.io.Serializable;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.macc.faf.common.FAFUtils;

/**
 * 属性在实体中的路径（分录标识.属性标识）
 */
public class EntityProppertyPath implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;

    public EntityProppertyPath(IDataEntityProperty property) {
        this.name = FAFUtils.getPathPropertyName(property).getKey();
    }

    public String getName() {
        return name;
    }
}
