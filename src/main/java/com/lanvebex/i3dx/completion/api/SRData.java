package com.lanvebex.i3dx.completion.api;

import java.util.List;

/**
 * A semantic relation: its connection physical id and the physical ids of its path elements.
 */
public interface SRData {

  String getConnectionPhysicalid();

  /**
   * Only these two values are exposed; a relation's role is not.
   */
  List<String> getPathElementPhysicalIds();
}
