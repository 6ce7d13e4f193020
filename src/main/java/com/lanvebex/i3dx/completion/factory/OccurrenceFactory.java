/*
 * Builds an OccurrenceImpl, which keeps its own unmodifiable copy of the pids, root first and leaf
 * last.
 */
package com.lanvebex.i3dx.completion.factory;

import com.lanvebex.i3dx.completion.api.Occurrence;
import com.lanvebex.i3dx.completion.internal.OccurrenceImpl;

import java.util.List;

public class OccurrenceFactory {

  public static Occurrence buildOccurrence(List<String> elementPids) {
    return new OccurrenceImpl(elementPids);
  }
}
