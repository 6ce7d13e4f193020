package com.lanvebex.i3dx.completion.api;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The result sets of a scenario by modeler; adding a set for a modeler replaces the previous one.
 */
public class OutputData {

  private final Map<String, NavigationSet> _sets = new LinkedHashMap<>();

  public void add(String modelerName, NavigationSet navigationSet) {
    _sets.put(modelerName, navigationSet);
  }

  public Map<String, NavigationSet> getNavigationSets() {
    // The live map, in first-added order; replacing a modeler's set keeps its position.
    return _sets;
  }
}
