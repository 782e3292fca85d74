/*
 * Small shared helpers: an unchecked generic cast, and the dotted path of an entity property.
 */
package kd.macc.faf.common;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.MainEntityType;

/**
 * 通用工具
 */
public final class FAFUtils {

    private FAFUtils() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T cast(Object object) {
        // Unchecked: a wrong target type fails later with ClassCastException where the value is
        // used, not here.
        return (T) object;
    }

    /**
     * 属性的路径（分录标识.属性标识，单据头属性为属性标识）及属性标识
     */
    public static AbstractMap.SimpleEntry<String, String> getPathPropertyName(IDataEntityProperty property) {
        // Walks up the parents, putting each name in front, and stops at the main entity. For
        // example, "qty" in subentry "sub" of entry "entry" gives "entry.sub.qty" and "qty".
        List<String> path = new ArrayList<>();
        path.add(property.getName());
        IDataEntityType parent = property.getParent();
        while (parent != null && !(parent instanceof MainEntityType)) {
            path.add(0, parent.getName());
            parent = parent.getParent();
        }
        return new AbstractMap.SimpleEntry<>(String.join(".", path), property.getName());
    }
}
