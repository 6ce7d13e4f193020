/*
 * Holds one occurrence as a fixed list of pids and derives equality, hashing and ordering from
 * that list alone, so occurrences with the same path collapse in a NavigationSet's LinkedHashSet
 * and sort with a prefix before its extensions.
 */
package com.lanvebex.i3dx.completion.internal;

import com.lanvebex.i3dx.completion.api.Occurrence;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An occurrence held as an unmodifiable copy of its element pids.
 */
public class OccurrenceImpl implements Occurrence {

  private final List<String> _elementPids;

  public OccurrenceImpl(List<String> elementPids) {
    // Copying before wrapping means later changes to the caller's list never reach this
    // occurrence, and callers of getElementPids get UnsupportedOperationException if they try to
    // change it.
    _elementPids = Collections.unmodifiableList(new ArrayList<>(elementPids));
  }

  @Override
  public List<String> getElementPids() {
    return _elementPids;
  }

  @Override
  public String getRoot() {
    return _elementPids.isEmpty() ? null : _elementPids.get(0);
  }

  @Override
  public String getLeaf() {
    return _elementPids.isEmpty() ? null : _elementPids.get(_elementPids.size() - 1);
  }

  @Override
  public boolean startWith(Occurrence prefix) {
    List<String> prefixPids = prefix.getElementPids();
    // The size check runs first because subList throws for a prefix longer than this path; an
    // empty prefix matches any occurrence.
    return prefixPids.size() <= _elementPids.size() && _elementPids.subList(0, prefixPids.size()).equals(prefixPids);
  }

  @Override
  public int compareTo(Occurrence other) {
    List<String> otherPids = other.getElementPids();
    int common = Math.min(_elementPids.size(), otherPids.size());
    for (int i = 0; i < common; i++) {
      // Elements are compared with String.compareTo, so they must be non-null here.
      int cmp = _elementPids.get(i).compareTo(otherPids.get(i));
      if (cmp != 0) {
        return cmp;
      }
    }
    // When all shared elements are equal the shorter path sorts first: [a,b] against [a,b,c]
    // compares 2 with 3 and returns a negative value.
    return Integer.compare(_elementPids.size(), otherPids.size());
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Occurrence && _elementPids.equals(((Occurrence) o).getElementPids());
  }

  @Override
  public int hashCode() {
    return _elementPids.hashCode();
  }

  @Override
  public String toString() {
    return String.join("|", _elementPids);
  }
}
