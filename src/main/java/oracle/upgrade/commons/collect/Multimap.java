package oracle.upgrade.commons.collect;

import java.util.List;
import java.util.Map;

/**
 * A map from a key to a list of values.
 */
public interface Multimap<K, V> {

    void put(K key, V value);

    /** Removes one occurrence of the value under the key; true when it was there. */
    boolean remove(K key, V value);

    /** A copy of the keys and their values, in the order they came. */
    Map<K, List<V>> asMap();
}
