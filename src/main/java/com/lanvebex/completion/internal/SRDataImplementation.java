/*
 * Holds a connection physical id and a list of path element physical ids, and returns both through
 * the SRData getters.
 */
package com.lanvebex.completion.internal;

import com.lanvebex.i3dx.completion.api.SRData;

import java.util.ArrayList;
import java.util.List;

public class SRDataImplementation implements SRData  {
  
  private String _connectionPhysicalid;
  private List<String>  _pathElementPhysicalIds;
  
  public SRDataImplementation(final String connectionPhysicalid, final List<String> pathElementPhysicalIds) {
    _connectionPhysicalid = connectionPhysicalid;
    // Copies the list so later changes to the caller's list do not reach this object; a null list
    // makes the ArrayList constructor throw NullPointerException.
    _pathElementPhysicalIds = new ArrayList<String> (pathElementPhysicalIds);
  }

  @Override
  public String getConnectionPhysicalid() {
    return _connectionPhysicalid;
  }


  @Override
  public List<String> getPathElementPhysicalIds() {
    // Returns the internal copy itself, not a further copy.
    return _pathElementPhysicalIds;
  }

}
