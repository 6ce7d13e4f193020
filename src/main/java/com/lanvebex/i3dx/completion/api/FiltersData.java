package com.lanvebex.i3dx.completion.api;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The filters of one modeler: for each root pid, its filters by key (for example "configuration"
 * to the compiled form of a configuration filter).
 */
public class FiltersData {

  private final Map<String, Map<String, String>> _filters = new LinkedHashMap<>();

  public Set<String> getRoots() {
    return _filters.keySet();
  }

  /**
   * Null for a root that has no filter set. getFilter gives null for an unknown root or key.
   */
  public Map<String, String> getFilters(String root) {
    return _filters.get(root);
  }

  public String getFilter(String root, String key) {
    Map<String, String> filters = _filters.get(root);
    return filters == null ? null : filters.get(key);
  }

  /**
   * Roots and keys keep insertion order; setting an existing key replaces its value.
   */
  public void setFilter(String root, String key, String value) {
    _filters.computeIfAbsent(root, r -> new LinkedHashMap<>()).put(key, value);
  }
}
