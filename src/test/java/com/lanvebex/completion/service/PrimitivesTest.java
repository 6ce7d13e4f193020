/*
 * Calls NavigationPrimitives, ExpandPrimitives, FilterServices, NavigationPrimitivesInternal and
 * Dump directly, with a CompletionContext that the constructor builds from a slot array over
 * stubs/sample.data. Inputs are built with set() and results are read with pids(), which sorts, so
 * only which occurrences come back is checked, not their order. JUnit Jupiter creates a new
 * instance for each test method by default, so entries that one test puts into the context's maps
 * are not seen by the others. The boolean arrays are the navMode flags, whose required lengths the
 * last test checks.
 */
package com.lanvebex.completion.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvebex.completion.api.InputData;
import com.lanvebex.completionServices.access.IOAdapter;
import com.lanvebex.i3dx.completion.api.CompletionContext;
import com.lanvebex.i3dx.completion.api.NavigationSet;
import com.lanvebex.i3dx.completion.api.Occurrence;
import com.lanvebex.i3dx.completion.factory.NavigationSetFactory;
import com.lanvebex.i3dx.completion.factory.OccurrenceFactory;
import com.lanvebex.i3dx.completion.internal.ObjectData;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import matrix.db.Context;

import org.junit.jupiter.api.Test;

/**
 * The public primitives that no shipped scenario calls, as a caller's scenario calls them, on
 * stubs/sample.data with the roots of each modeler given (see the scenario tests for the plant).
 */
class PrimitivesTest {

  /**
   * Pids here are P followed by four characters, so tests write only those four and set() and
   * pids() add and strip P.
   */
  static final String P = "0000000000000000000000000000";
  /**
   * These use the comma form that set() reads; PAINT_OPERATION runs from the line through the
   * station down to the paint operation.
   */
  static final String PAINTING = "0E01,0F02,0E02", PAINT_OPERATION = "1A01,1B02,1A02,1B03,1A03", PAINT_STEP = "3A01,3B02,3A02";
  /**
   * GUN is ROBOT extended by one more instance and reference, so ROBOT is a prefix of GUN.
   */
  static final String DOOR = "0A01,0B02,0A02", ROBOT = "2A01,2B02,2A02", GUN = "2A01,2B02,2A02,2B03,2A03";

  /**
   * Kept for NavigationPrimitivesInternal, which takes the raw Context and not the
   * CompletionContext.
   */
  final Context m1Context;
  final CompletionContext context;

  PrimitivesTest() throws Exception {
    // Slot numbers match the "n=" prefixes of the scenario tests: 3, 7, 11 and 15 are the slots of
    // ROOT, PRODUCT_ROOT, SYSTEM_ROOT and PLAN_ROOT. The highest slot written is 19 + 1 = 20,
    // hence 21 entries. Slots not written stay null.
    Object[] values = new Object[21];
    String[][] roots = {{"3", "0E01"}, {"7", "0A01"}, {"11", "1A01"}, {"15", "3A01"}, {"19", "2A01"}};
    for (String[] root : roots) {
      // Each root slot gets a one-element array with the full pid, and the slot after it a
      // one-element array holding an empty string.
      values[Integer.parseInt(root[0])] = new String[] {P + root[1]};
      values[Integer.parseInt(root[0]) + 1] = new String[] {""};
    }
    m1Context = new Context("stubs/sample.data", "test");
    // Every test passes this context to the primitives.
    context = IOAdapter.toCompletionContext(m1Context, values);
  }

  /** A navigation set from occurrences written as their pids' last four digits joined by commas. */
  static NavigationSet set(String modeler, String... occurrences) {
    // For example "0A01,0B02,0A02" becomes one three-pid occurrence rooted at P0A01; a repeated
    // occurrence string collapses to one entry in the NavigationSet.
    List<Occurrence> list = Arrays.stream(occurrences)
        .map(o -> OccurrenceFactory.buildOccurrence(Arrays.stream(o.split(",")).map(pid -> P + pid).collect(Collectors.toList())))
        .collect(Collectors.toList());
    return NavigationSetFactory.buildNavigationSetFromListOfOccurrences(modeler, list);
  }

  static List<String> pids(NavigationSet set) {
    // Joining with commas and then removing every P restores the short form, and sorting lets
    // expected lists be written in lexicographic order, e.g. DOOR before "0A01,0B03,0A03".
    return set.getOccurrences().stream().map(o -> String.join(",", o.getElementPids()).replace(P, "")).sorted().collect(Collectors.toList());
  }

  @Test
  void mbomAndEbomPrimitives() throws Exception {
    // navigateFromMBOMToEBOM needs at least three flags, as aNavModeOfTheWrongLengthIsRefused
    // shows.
    boolean[] all = {true, true, true};
    NavigationSet painting = set("process", PAINTING);
    assertEquals(List.of(DOOR), pids(NavigationPrimitives.navigateFromMBOMToEBOM(context, painting, all)));
    // Sanding extends painting by 0F04 and 0E04; the plain call still reaches DOOR from it, while
    // the OnLeafOnly variant returns nothing.
    NavigationSet sanding = set("process", PAINTING + ",0F04,0E04");
    assertEquals(List.of(DOOR), pids(NavigationPrimitives.navigateFromMBOMToEBOM(context, sanding, all)));
    assertEquals(List.of(), pids(NavigationPrimitives.navigateFromMBOMToEBOMOnLeafOnly(context, sanding, all)));
    assertEquals(List.of(PAINTING), pids(NavigationPrimitives.navigateFromEBOMToMBOM(context, set("product", DOOR), all)));
    assertEquals(List.of(PAINTING), pids(NavigationPrimitives.navigateFromProcessToMBOM(context, set("productionSystem", PAINT_OPERATION), new boolean[] {true, true})));
    assertEquals(List.of(PAINT_OPERATION), pids(NavigationPrimitives.navigateFromMBOMToSystem(context, painting, new boolean[] {true, true})));
    assertEquals(List.of(PAINT_STEP), pids(NavigationPrimitives.navigateFromMBOMToWorkPlan(context, painting, new boolean[] {false, true})));
    assertEquals(List.of(PAINTING), pids(NavigationPrimitives.navigateFromWorkPlanToMBOM(context, set("workplan", PAINT_STEP), new boolean[] {false, true})));
    // From kit preparation the result is the single-pid occurrence 0A05, the kit that
    // ProcessScenariosTest names.
    assertEquals(List.of("0A05"), pids(NavigationPrimitives.getResultingProductFromMBOM(context, set("process", "0E01,0F03,0E03"))));
    // Two occurrences come back that end on the same reference 0A04 through the different
    // instances 0B04 and 0B07.
    assertEquals(List.of("0A01,0B04,0A04", "0A01,0B07,0A04"), pids(NavigationPrimitives.getEBOMThroughMBOMAssignmentFilter(context, set("process", "0E01,0F05,0E05"), true)));

    // Depth 1 from root 0A01 gives its four one-level children without the root; 0B04 and 0B07
    // stay separate because their paths differ.
    List<String> carChildren = List.of(DOOR, "0A01,0B03,0A03", "0A01,0B04,0A04", "0A01,0B07,0A04");
    assertEquals(carChildren, pids(ExpandPrimitives.expandEBOM(context, set("product", "0A01"), 1)));
    assertEquals(carChildren, pids(ExpandPrimitives.expandMonoRoot(context, set("product", "0A01"), 1)));
    assertEquals(List.of(PAINTING, "0E01,0F03,0E03", "0E01,0F05,0E05", "0E01,0F07,0E07"), pids(ExpandPrimitives.expandMBOM(context, set("process", "0E01"), 1)));
    // Depth 0 from 2A01 gives GUN alone, neither the root nor ROBOT.
    assertEquals(List.of(GUN), pids(ExpandPrimitives.expandResource(context, set("resource", "2A01"), 0)));
    // Inserting the bare reference 0A02 under root 0A01 gives the root plus the DOOR occurrence.
    assertEquals(List.of("0A01", DOOR), pids(ExpandPrimitives.insert(context, set("product", "0A01"), set("product", "0A02"))));
  }

  @Test
  void insertWithAFilterKeepsTheMajorIdsOfOtherModelers() throws Exception {
    // painting known as a process reference with several minor versions, as IOAdapter records it
    context.getObjectDataMapFromMajorId().put(P + "0E02", new ObjectData(P + "0E02", "process", true));
    // the compiled form of a filter for the BLUE option
    context.setFilter("product", P + "0A01", "configuration", "666C740100016F7074696F6E733D424C55453B6D6F64656C733D");
    // With a product filter set on 0A01, insert must give the same result as without one and still
    // leave the process entry in the major id map.
    assertEquals(List.of("0A01", DOOR), pids(ExpandPrimitives.insert(context, set("product", "0A01"), set("product", "0A02"))));
    assertTrue(context.getObjectDataMapFromMajorId().containsKey(P + "0E02"));
  }

  @Test
  void resourceAndWorkPlanPrimitives() throws Exception {
    // Holds both the paint operation and the kit operation occurrences.
    NavigationSet operations = set("productionSystem", PAINT_OPERATION, "1A01,1B04,1A04");
    // navigateFromProcessToResource refuses anything but four flags.
    boolean[] scope = {true, false, false, false};
    // From the two operations the plain call reaches ROBOT, while the OnLeafOnly variant returns
    // nothing.
    assertEquals(List.of(ROBOT), pids(NavigationPrimitives.navigateFromProcessToResource(context, operations, scope)));
    assertEquals(List.of(), pids(NavigationPrimitives.navigateFromProcessToResourceOnLeafOnly(context, operations, scope)));
    // From GUN the work plan result is the bare root 3A01.
    assertEquals(List.of("3A01"), pids(NavigationPrimitives.navigateFromResourceToWorkPlan(context, set("resource", GUN), scope)));
    assertEquals(List.of("1A01,1B02,1A02"), pids(NavigationPrimitives.navigateFromWorkPlanToSystem(context, set("workplan", PAINT_STEP), new boolean[] {false, true})));
    assertEquals(List.of(PAINT_STEP), pids(NavigationPrimitives.navigateFromProcessToWorkPlan(context, set("process", PAINTING), new boolean[] {false, true})));
    assertEquals(List.of(ROBOT), pids(NavigationPrimitives.getCapableRscLinkInContextFromProcess(context, set("process", PAINTING), new boolean[] {false, true})));
    assertEquals(List.of(GUN), pids(NavigationPrimitives.getCapableRscLinkFromProcess(context, set("productionSystem", PAINT_OPERATION), new boolean[] {false, true, false})));
    assertEquals(List.of(GUN), pids(NavigationPrimitives.getAssetRscLinkFromWorkplan(context, set("workplan", PAINT_STEP), new boolean[] {false, true})));
    // Both the resource root 2A01 and ROBOT come back.
    assertEquals(List.of("2A01", ROBOT), pids(NavigationPrimitives.getCandidateRSCFromSYST(context, operations, new boolean[] {true, false, false})));
    // The paint operation's only predecessor here is the kit operation, the occurrence ending on
    // 1A04.
    assertEquals(List.of("1A01,1B04,1A04"), pids(NavigationPrimitives.getAllProcessPredecessors(context, set("productionSystem", PAINT_OPERATION))));
  }

  @Test
  void setPrimitivesAndDump() throws Exception {
    // The car set holds the root 0A01 and two of its one-level children.
    NavigationSet car = set("product", "0A01", DOOR, "0A01,0B03,0A03");
    // compact drops the root, which is a prefix of the other two, and keeps both children.
    assertEquals(List.of(DOOR, "0A01,0B03,0A03"), pids(FilterServices.compact(car)));
    // Here 0A01 and DOOR are kept and the separate reference 0A02 is dropped.
    assertEquals(List.of("0A01", DOOR), pids(FilterServices.compactAfterExpandMultiRoot(set("product", "0A01", DOOR, "0A02"))));
    // The result is root 0A01 alone.
    assertEquals(List.of("0A01"), pids(FilterServices.cutLeafOccurrences(context, car)));
    // A two-pid occurrence ending on an instance makes cutLeafOccurrences throw.
    assertThrows(Exception.class, () -> FilterServices.cutLeafOccurrences(context, set("product", "0A01,0B02")));
    // Only the 0B03 child remains; both the root and DOOR are gone.
    assertEquals(List.of("0A01,0B03,0A03"), pids(FilterServices.removeOccurrences(context, car, "attribute[PLMEntity.V_Name] == 'Door'")));
    // This call returns full pids, so the expected value keeps P.
    assertEquals(List.of(P + "3E01"), NavigationPrimitivesInternal.get3DWKICompilStandaloneRepsFromWorkPlanAndUnitOrManufPlan(m1Context, P + "3A01", P + "3A02"));

    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    // Autoflush makes each println land in the buffer at once.
    System.setOut(new PrintStream(printed, true));
    try {
      Dump.dumpNavigationSetWithSelect(context, set("product", DOOR), "doors", List.of("type"), List.of("type"));
    } finally {
      // Restoring in finally keeps System.out redirected for no one else even when the dump
      // throws.
      System.setOut(out);
    }
    // The name attribute is printed although only "type" is in both select lists; the captured
    // text is the failure message.
    assertTrue(printed.toString().contains("attribute[PLMEntity.V_Name]:Door"), printed.toString());
    assertTrue(printed.toString().contains("type:VPMInstance"), printed.toString());
  }

  @Test
  void aNavModeOfTheWrongLengthIsRefused() {
    NavigationSet painting = set("process", PAINTING);
    // navigateFromMBOMToEBOM's message says "at least 3", so two flags fail here while three pass
    // in the tests above.
    assertEquals("navigateFromMBOMToEBOM: 'navMode' must have at least 3 values (iRef_Ref, iRef_OccRef, iInst_Occ)",
        assertThrows(Exception.class, () -> NavigationPrimitives.navigateFromMBOMToEBOM(context, painting, new boolean[] {true, true})).getMessage());
    // Three flags are refused here, because this primitive needs exactly four.
    assertEquals("SmartCompletionSystemResource: 'navMode' must have 4 values (Scope, with, where, who)",
        assertThrows(Exception.class, () -> NavigationPrimitives.navigateFromProcessToResource(context, set("productionSystem", PAINT_OPERATION), new boolean[] {true, false, false})).getMessage());
    // Three flags are needed here, and two are refused.
    assertEquals("getCapableRscLinkFromProcess: 'navMode' must have 3 values (iContext, iPrimLink, iSecLink)",
        assertThrows(Exception.class, () -> NavigationPrimitives.getCapableRscLinkFromProcess(context, painting, new boolean[] {true, true})).getMessage());
  }
}
