/*
 * Wraps occurrences as a NavigationSet of the modeler; the set copies them in list order and drops
 * repeats.
 */
package com.lanvebex.i3dx.completion.factory;

import com.lanvebex.i3dx.completion.api.NavigationSet;
import com.lanvebex.i3dx.completion.api.Occurrence;

import java.util.List;

public class NavigationSetFactory {

  public static NavigationSet buildNavigationSetFromListOfOccurrences(String modelerName, List<? extends Occurrence> occurrences) {
    return new NavigationSet(modelerName, occurrences);
  }
}
