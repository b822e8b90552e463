/*
 * Guards a LinkedHashMap of per-key LinkedLists with the instance lock, so keys keep their
 * first-put order, each key's values keep put order, and asMap returns copies.
 */
package oracle.upgrade.commons.collect;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * A thread-safe multimap that keeps each key's values in insertion order.
 */
public final class SyncMultimapLinkedList<K, V> implements Multimap<K, V> {

    private final Map<K, List<V>> map = new LinkedHashMap<>();

    private SyncMultimapLinkedList() {
    }

    public static <K, V> SyncMultimapLinkedList<K, V> create() {
        return new SyncMultimapLinkedList<>();
    }

    @Override
    public synchronized void put(K key, V value) {
        map.computeIfAbsent(key, k -> new LinkedList<>()).add(value);
    }

    @Override
    public synchronized boolean remove(K key, V value) {
        List<V> values = map.get(key);
        // A missing key gives false and adds nothing; removing a key's last value leaves the key
        // mapped to an empty list.
        return values != null && values.remove(value);
    }

    @Override
    public synchronized Map<K, List<V>> asMap() {
        Map<K, List<V>> copy = new LinkedHashMap<>();
        map.forEach((k, v) -> copy.put(k, new ArrayList<>(v)));
        return copy;
    }
}
