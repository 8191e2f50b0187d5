package de.selbevik.catan;

import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Utils {

  /**
   * Finds all keys of a map that are mapped to the given value.
   *
   * @param map the map to search
   * @param value the value to look for
   * @return the keys whose value equals the given value, in the map's order
   */
  public static <K, V> List<K> getKeysByValue(Map<K, V> map, V value) {
    // Objects.equals lets a null value match entries mapped to null. No match or an empty map
    // yields an empty list, and the returned list is unmodifiable.
    return map.entrySet().stream()
        .filter(entry -> Objects.equals(entry.getValue(), value))
        .map(Map.Entry::getKey)
        .toList();
  }
}
