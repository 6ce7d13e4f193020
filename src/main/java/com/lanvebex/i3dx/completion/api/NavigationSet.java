package com.lanvebex.i3dx.completion.api;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The occurrences of one modeler ("product", "process", ...), kept in insertion order without
 * duplicates.
 */
public class NavigationSet {

  private final String _modelerName;
  /**
   * Not final: setOccurrences swaps in a new set rather than clearing this one, so a set taken
   * earlier from getOccurrences keeps the old occurrences.
   */
  private Set<Occurrence> _occurrences = new LinkedHashSet<>();

  public NavigationSet(String modelerName, Collection<? extends Occurrence> occurrences) {
    _modelerName = modelerName;
    // An occurrence given twice is kept once, at its first position.
    _occurrences.addAll(occurrences);
  }

  public String getModelerName() {
    return _modelerName;
  }

  public Set<Occurrence> getOccurrences() {
    return _occurrences;
  }

  /**
   * The first pid of each occurrence.
   */
  public Set<String> getRootPhysicalIds() {
    Set<String> roots = new LinkedHashSet<>();
    for (Occurrence occurrence : _occurrences) {
      roots.add(occurrence.getRoot());
    }
    return roots;
  }

  public void addOccurrences(Collection<? extends Occurrence> occurrences) {
    _occurrences.addAll(occurrences);
  }

  public void setOccurrences(Collection<? extends Occurrence> occurrences) {
    _occurrences = new LinkedHashSet<>(occurrences);
  }

  /**
   * A new set of this modeler holding the occurrences of both sets; neither set changes.
   */
  public NavigationSet merge(NavigationSet other) {
    // The clone copies the occurrences, so adding to the result leaves this set unchanged; a null
    // other gives just that copy.
    NavigationSet result = clone();
    if (other != null) {
      result.addOccurrences(other.getOccurrences());
    }
    return result;
  }

  @Override
  public NavigationSet clone() {
    // Always a plain NavigationSet, even on a subclass, so extra state such as connection pids is
    // dropped.
    return new NavigationSet(_modelerName, _occurrences);
  }
}
