package com.lanvebex.i3dx.completion.internal;

/**
 * A known reference: its physical id, the modeler it belongs to and whether it is the best so far
 * of its minor versions.
 */
public class ObjectData {

  private final String _physicalId;
  private final String _modelerName;
  private final boolean _isBsf;

  public ObjectData(String physicalId, String modelerName, boolean isBsf) {
    _physicalId = physicalId;
    _modelerName = modelerName;
    _isBsf = isBsf;
  }

  public String getPhysicalId() {
    return _physicalId;
  }

  public String getModelerName() {
    return _modelerName;
  }

  /**
   * The fields are final and set only here, so one instance can be shared by several map entries.
   */
  public boolean isIsBsf() {
    return _isBsf;
  }
}
