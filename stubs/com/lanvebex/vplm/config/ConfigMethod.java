// Stand-in for the platform's configuration method: the static mapping of an instance, read from
// the database (its attribute PLMInstance.V_StaticMappingFilter holds the compiled form of the
// filter that the mapping sets below that instance).
package com.lanvebex.vplm.config;

import java.util.HashMap;
import java.util.Map;

import matrix.db.Context;
import matrix.db.Database;

public class ConfigMethod {

  static final String STATIC_MAPPING_FILTER = "attribute[PLMInstance.V_StaticMappingFilter]";

  private final Map<String, String> _staticMappings = new HashMap<>();

  public ConfigMethod(Context context) {
  }

  public void fillConfigCaches(Context context, String relPid) {
    Database.Item instance = context.getDatabase().get(relPid);
    String filter = instance == null ? null : instance.get(STATIC_MAPPING_FILTER);
    if (filter != null && !filter.isEmpty()) {
      _staticMappings.put(relPid, filter);
    }
  }

  /** The filter that the instance's static mapping sets, or null when it has none in the caches. */
  public String prepareNewFilter(String instancePid) {
    return _staticMappings.get(instancePid);
  }
}
