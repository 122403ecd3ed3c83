package com.ralvelor.jip;

import java.util.EnumMap;
import java.util.Map;

/**
 * An EnumMap that can also be searched by value
 */
public class BiEnumMap<K extends Enum<K>, V> extends EnumMap<K, V> {

	public BiEnumMap(Class<K> keyType) {
		super(keyType);
	}

	/**
	 * Returns the value mapped to the given key
	 */
	public V getKey(K key) {
		return this.get(key);
	}

	/**
	 * Returns the key mapped to the given value (compared by identity), or null
	 */
	public K getValue(V value) {
		// Linear scan in key order, returning the first key whose value is the same object; an
		// equal but distinct object is not found.
		for (Map.Entry<K, V> obj : this.entrySet()) {
			if (obj.getValue() == value) {
				return obj.getKey();
			}
		}

		return null;
	}
}
