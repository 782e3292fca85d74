/*
 * A minimal read-only key-value pair; of wraps an immutable JDK entry behind the interface and
 * accepts null keys and values.
 */
package kd.macc.faf.model.impl;

import java.util.AbstractMap;

/**
 * 键值结果
 */
public interface IDataMapEntry<K, V> {

    K getKey();

    V getValue();

    static <K, V> IDataMapEntry<K, V> of(K key, V value) {
        AbstractMap.SimpleImmutableEntry<K, V> entry = new AbstractMap.SimpleImmutableEntry<>(key, value);
        // The anonymous class keeps Object's equals and hashCode, so two entries with equal
        // contents are not equal.
        return new IDataMapEntry<K, V>() {
            @Override
            public K getKey() {
                return entry.getKey();
            }

            @Override
            public V getValue() {
                return entry.getValue();
            }
        };
    }
}
