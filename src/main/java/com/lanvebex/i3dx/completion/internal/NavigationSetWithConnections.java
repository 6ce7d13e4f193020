package com.lanvebex.i3dx.completion.internal;

import com.lanvebex.i3dx.completion.api.NavigationSet;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A result navigation set with the connection pids that the decorators found on it.
 */
public class NavigationSetWithConnections extends NavigationSet {

  private final Set<String> _connectionsPids;

  public NavigationSetWithConnections(NavigationSet navigationSet, Collection<String> connectionsPids) {
    // The occurrences are copied, so later changes to either set don't reach the other.
    super(navigationSet.getModelerName(), navigationSet.getOccurrences());
    // Copied as well; a repeated pid is kept once.
    _connectionsPids = new LinkedHashSet<>(connectionsPids);
  }

  public Set<String> getConnectionsPids() {
    return _connectionsPids;
  }
}
