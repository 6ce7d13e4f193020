package com.lanvebex.i3dx.completion.api;

import com.lanvebex.i3dx.completion.internal.ObjectData;

import java.util.Map;

import matrix.db.Context;

/**
 * What a scenario runs with: the server's context, the filters per modeler and the object data of
 * the known references by major id.
 */
public class CompletionContext {

  private final Context _m1Context;
  private final Map<String, FiltersData> _filters;
  private final Map<String, ObjectData> _objectDataMapFromMajorId;

  public CompletionContext(Context m1Context, Map<String, FiltersData> filters, Map<String, ObjectData> objectDataMapFromMajorId) {
    _m1Context = m1Context;
    _filters = filters;
    _objectDataMapFromMajorId = objectDataMapFromMajorId;
  }

  public Context getM1Context() {
    return _m1Context;
  }

  /**
   * Creates and stores an empty FiltersData the first time a modeler is asked for, so callers
   * never get null. This writes into the map given to the constructor, which must be modifiable.
   */
  public FiltersData getFilters(String modelerName) {
    return _filters.computeIfAbsent(modelerName, m -> new FiltersData());
  }

  public void setFilter(String modelerName, String root, String key, String value) {
    getFilters(modelerName).setFilter(root, key, value);
  }

  /**
   * Returns the live map, not a copy: entries put here are seen by every later use of this
   * context.
   */
  public Map<String, ObjectData> getObjectDataMapFromMajorId() {
    return _objectDataMapFromMajorId;
  }
}
