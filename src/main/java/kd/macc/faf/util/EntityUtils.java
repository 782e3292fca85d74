/*
 * Looks up the type property that pairs with a multi-class basedata property. The lookup starts
 * either from the property object itself or from an entity number and a field key.
 */
package kd.macc.faf.util;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.ItemClassTypeProp;

/**
 * 实体属性工具
 */
public final class EntityUtils {

    private EntityUtils() {
    }

    /**
     * 多类别基础资料的类型属性（与其同在一个实体中）
     */
    public static ItemClassTypeProp getItemClassTypeProp(ItemClassProp property) {
        // Only a property whose parent is an entity type can be resolved. The result is null in
        // that case, and also when the named sibling is not an ItemClassTypeProp.
        if (!(property.getParent() instanceof EntityType)) {
            return null;
        }
        IDataEntityProperty typeProp = ((EntityType) property.getParent()).getProperty(property.getTypePropName());
        return typeProp instanceof ItemClassTypeProp ? (ItemClassTypeProp) typeProp : null;
    }

    /**
     * 实体中多类别基础资料字段的类型属性标识，不是多类别基础资料时为 null
     */
    public static String getTypePropName(String entityNumber, String field) {
        if (entityNumber == null || field == null) {
            return null;
        }
        // The field is read from the entity's full field map. A field whose property is not an
        // ItemClassProp gives null.
        IDataEntityProperty property = EntityMetadataCache.getDataEntityType(entityNumber).getAllFields().get(field);
        return property instanceof ItemClassProp ? ((ItemClassProp) property).getTypePropName() : null;
    }
}
