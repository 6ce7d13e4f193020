package com.lanvebex.i3dx.completion.api;

import java.util.List;

/**
 * A path of physical ids from a root reference down to a leaf (reference, instance, reference,
 * ...). Occurrences are equal when their paths are; they sort element by element, a prefix
 * before its extensions.
 */
public interface Occurrence extends Comparable<Occurrence> {

  List<String> getElementPids();

  /**
   * OccurrenceImpl gives null for both the root and the leaf of an empty path.
   */
  String getRoot();

  String getLeaf();

  /**
   * True when the given occurrence's path is a prefix of this one (or equal to it).
   */
  boolean startWith(Occurrence prefix);
}
