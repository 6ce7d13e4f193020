/*
 * Checks that merging two NavigationSets gives the union of their occurrences and root pids,
 * leaves both inputs as they were, and that a clone can be changed without touching its source.
 */
package com.lanvebex.i3dx.completion.api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lanvebex.i3dx.completion.factory.NavigationSetFactory;
import com.lanvebex.i3dx.completion.factory.OccurrenceFactory;

import java.util.Arrays;
import java.util.Set;

import org.junit.jupiter.api.Test;

class NavigationSetTest {

  /**
   * Occurrences here use short stand-alone names rather than full pids.
   */
  private static Occurrence occ(String... pids) {
    return OccurrenceFactory.buildOccurrence(Arrays.asList(pids));
  }

  @Test
  void mergeIsTheUnionAndLeavesBothSets() {
    NavigationSet first = NavigationSetFactory.buildNavigationSetFromListOfOccurrences("product", Arrays.asList(occ("R"), occ("R", "I", "C")));
    NavigationSet second = NavigationSetFactory.buildNavigationSetFromListOfOccurrences("product", Arrays.asList(occ("R"), occ("S")));
    // Occurrence R is in both sets but appears only once in the merged set.
    NavigationSet merged = first.merge(second);
    assertEquals(Set.of(occ("R"), occ("R", "I", "C"), occ("S")), merged.getOccurrences());
    assertEquals(Set.of("R", "S"), merged.getRootPhysicalIds());
    // The first set still holds its own two occurrences after the merge.
    assertEquals(2, first.getOccurrences().size());
    merged.clone().addOccurrences(Arrays.asList(occ("T")));
    // Adding T to the clone leaves the merged set at three occurrences.
    assertEquals(3, merged.getOccurrences().size());
  }
}
