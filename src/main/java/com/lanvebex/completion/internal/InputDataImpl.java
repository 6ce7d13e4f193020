/*
 * Serves InputData lookups from a map of connector name to navigation set.
 */
package com.lanvebex.completion.internal;

import com.lanvebex.completion.api.InputData;
import com.lanvebex.i3dx.completion.api.NavigationSet;

import java.util.Map;

public class InputDataImpl implements InputData {

  private Map<String,NavigationSet> _map;
  
  public InputDataImpl(Map<String, NavigationSet> map) {
    // The map is kept by reference, not copied, so later changes to it show here.
    _map = map ;
    
  }
  @Override
  public NavigationSet getNavigationSet(String connector) {
    // A connector not in the map yields null.
    return _map.get(connector);
  }

}
