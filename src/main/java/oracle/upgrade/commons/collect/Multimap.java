package oracle.upgrade.commons.collect;

/**
 * A map from a key to a list of values.
 */
public interface Multimap<K, V> {

    void put(K key, V value);

    /** Removes one occurrence of the value under the key; true when it was there. */
    boolean remove(K key, V value);
}
