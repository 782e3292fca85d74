/*
 * Lists the property paths of every flex-field property on an entity, read from the cached entity
 * metadata.
 */
package kd.macc.faf.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.FlexProp;
import kd.macc.faf.common.FAFUtils;

/**
 * 实体元数据工具
 */
public final class EntityMetaHelper {

    private EntityMetaHelper() {
    }

    /**
     * 实体的弹性域（核算维度）属性路径，如 entries.assgrp
     */
    public static List<String> matchFlexProperty(String entityNumber) {
        List<String> paths = new ArrayList<>();
        // A null entity number gives an empty, mutable list instead of a metadata lookup.
        if (entityNumber == null) {
            return paths;
        }
        for (IDataEntityProperty property : EntityMetadataCache.getDataEntityType(entityNumber).getAllFields().values()) {
            if (property instanceof FlexProp) {
                // The key of the path pair, e.g. entries.assgrp, is what gets collected.
                paths.add(FAFUtils.getPathPropertyName(property).getKey());
            }
        }
        return paths;
    }
}
