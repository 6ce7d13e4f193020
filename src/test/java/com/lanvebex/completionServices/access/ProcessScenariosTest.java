/*
 * Runs the process and materialization scenarios G1 to G3 and FI1 to FI3 by name through
 * RemoteProcTest and checks the occurrences returned at given indices of the output array. The
 * slot constants here are also imported by MBOMScenariosTest, so their "n=" numbers and values are
 * shared across both classes. One test adds records through runWith to make a detailed-fasten
 * root. The last test runs only when the UserDefCompletionStop variable holds the expected value;
 * in any other run JUnit skips it.
 */
package com.lanvebex.completionServices.access;

import static com.lanvebex.completionServices.access.RemoteProcTest.P;
import static com.lanvebex.completionServices.access.RemoteProcTest.pids;
import static com.lanvebex.completionServices.access.RemoteProcTest.run;
import static com.lanvebex.completionServices.access.RemoteProcTest.runWith;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

/**
 * The process and materialization scenarios through RemoteProc on stubs/sample.data: the assembly
 * 0E01 holds painting 0E02 (then sanding 0E04), kit preparation 0E03 (then kit picking 0E06,
 * materializing the kit 0A05 with its box 0A06), bolting 0E05 and cutting 0E07 (effectivity RED);
 * the paint and kit operations 1A03 and 1A04 of the line 1A01 implement painting and kit
 * preparation, and bolting needs painting, which needs kit preparation, which needs cutting.
 */
class ProcessScenariosTest {

  /**
   * Slots 1, 2 and 3 all hold the same assembly pid 0E01.
   */
  static final String ASSEMBLY = "1=" + P + "0E01", ALL_ASSEMBLY = "2=" + P + "0E01", ROOT = "3=" + P + "0E01", NO_FILTER = "4=";
  static final String PRODUCT_ROOT = "7=" + P + "0A01", NO_PRODUCT_FILTER = "8=";
  /**
   * Two occurrences separated by ";": the paint operation under station 1A02 and the kit operation
   * directly under the line.
   */
  static final String OPERATIONS = "9=" + P + "1A01|" + P + "1B02|" + P + "1A02|" + P + "1B03|" + P + "1A03;" + P + "1A01|" + P + "1B04|" + P + "1A04";
  static final String LINE = "10=" + P + "1A01", SYSTEM_ROOT = "11=" + P + "1A01", NO_SYSTEM_FILTER = "12=";
  /**
   * The kit occurrence is rooted at 0A05 and not under the car 0A01.
   */
  static final String[] DOOR_AND_KIT = {"0A01,0B02,0A02", "0A05,0B06,0A06"};

  @Test
  void g1ExpandsTheKitProcessesAndReachesTheirProducts() throws Exception {
    Object[] out = run("G1Completion", ASSEMBLY, ALL_ASSEMBLY, ROOT, NO_FILTER, PRODUCT_ROOT, NO_PRODUCT_FILTER);
    // out[0] holds the assembly, its four children and kit picking, but not sanding.
    assertArrayEquals(new String[] {"0E01", "0E01,0F02,0E02", "0E01,0F03,0E03", "0E01,0F03,0E03,0F06,0E06", "0E01,0F05,0E05", "0E01,0F07,0E07"}, pids(out[0]));
    // out[1] holds the single pid 0C03.
    assertArrayEquals(new String[] {"0C03"}, pids(out[1]));
    assertArrayEquals(DOOR_AND_KIT, pids(out[2]));
  }

  @Test
  void g2ExpandsTheProcessesThatTheOperationsImplement() throws Exception {
    Object[] out = run("G2Completion", OPERATIONS, LINE, SYSTEM_ROOT, NO_SYSTEM_FILTER, ROOT, NO_FILTER, PRODUCT_ROOT, NO_PRODUCT_FILTER);
    // From the operations, out[0] holds sanding and kit picking, and out[4] the line root.
    assertArrayEquals(new String[] {"0E01,0F02,0E02,0F04,0E04", "0E01,0F03,0E03,0F06,0E06"}, pids(out[0]));
    assertArrayEquals(DOOR_AND_KIT, pids(out[2]));
    assertArrayEquals(new String[] {"1A01"}, pids(out[4]));
  }

  @Test
  void g3ReachesOnlyTheMaterializedProducts() throws Exception {
    Object[] out = run("G3Completion", OPERATIONS, LINE, SYSTEM_ROOT, NO_SYSTEM_FILTER, ROOT, NO_FILTER, PRODUCT_ROOT, NO_PRODUCT_FILTER);
    assertArrayEquals(new String[] {"0E01,0F02,0E02,0F04,0E04", "0E01,0F03,0E03,0F06,0E06"}, pids(out[0]));
    // Only the kit, and not the door, comes back in out[2].
    assertArrayEquals(new String[] {DOOR_AND_KIT[1]}, pids(out[2]));
  }

  @Test
  void fi1KeepsTheImplementedProcessesAndExpandsTheKit() throws Exception {
    Object[] out = run("FI1Completion", OPERATIONS, LINE, SYSTEM_ROOT, NO_SYSTEM_FILTER, ROOT, NO_FILTER, PRODUCT_ROOT, NO_PRODUCT_FILTER);
    // Painting and kit preparation are kept, and kit preparation is expanded to kit picking.
    assertArrayEquals(new String[] {"0E01,0F02,0E02", "0E01,0F03,0E03", "0E01,0F03,0E03,0F06,0E06"}, pids(out[0]));
    assertArrayEquals(DOOR_AND_KIT, pids(out[2]));
  }

  @Test
  void fi2AddsTheMBOMPredecessorsOfTheImplementedProcesses() throws Exception {
    Object[] out = run("FI2Completion", OPERATIONS, LINE, SYSTEM_ROOT, NO_SYSTEM_FILTER, ROOT, NO_FILTER, PRODUCT_ROOT, NO_PRODUCT_FILTER);
    // Compared with FI1, sanding and cutting are added.
    assertArrayEquals(new String[] {"0E01,0F02,0E02", "0E01,0F02,0E02,0F04,0E04", "0E01,0F03,0E03", "0E01,0F03,0E03,0F06,0E06", "0E01,0F07,0E07"}, pids(out[0]));
    assertArrayEquals(DOOR_AND_KIT, pids(out[2]));
  }

  @Test
  void fi3GoesFromTheProcessesToTheirOperations() throws Exception {
    String processes = P + "0E01|" + P + "0F02|" + P + "0E02;" + P + "0E01|" + P + "0F03|" + P + "0E03";
    Object[] out = run("FI3Completion", "1=" + processes, "2=" + processes, ROOT, NO_FILTER, SYSTEM_ROOT, NO_SYSTEM_FILTER, PRODUCT_ROOT, NO_PRODUCT_FILTER);
    // The operations come back in out[4], while out[0] keeps both processes and adds kit picking.
    assertArrayEquals(new String[] {"1A01,1B02,1A02,1B03,1A03", "1A01,1B04,1A04"}, pids(out[4]));
    assertArrayEquals(new String[] {"0E01,0F02,0E02", "0E01,0F03,0E03", "0E01,0F03,0E03,0F06,0E06"}, pids(out[0]));
    assertArrayEquals(DOOR_AND_KIT, pids(out[2]));
  }

  @Test
  void fi3LeavesOutWhatADetailedFastenRootHolds() throws Exception {
    // the detailed fasten 0E09 holds 0E0A, whose instance implements the door
    String[] data = {"type DetailedFasten DELFmiFunctionReference", "bus ~0E09 DetailedFasten", "bus ~0E0A DELFmiFunctionReference",
        "rel ~0F0A DELFmiFunctionInstance ~0E09 ~0E0A", "path ~0D1A SemanticRelation ~0F0A ~0B02 attribute[Role]=51"};
    String fasten = P + "0E09|" + P + "0F0A|" + P + "0E0A";
    // Slot 3 now holds 0E09 as the process root, and the input occurrence is the fasten path 0E09,
    // 0F0A, 0E0A.
    Object[] out = runWith(data, "FI3Completion", "1=" + fasten, "2=" + fasten, "3=" + P + "0E09", NO_FILTER, SYSTEM_ROOT, NO_SYSTEM_FILTER, PRODUCT_ROOT, NO_PRODUCT_FILTER);
    // Although 0F0A points at the door instance 0B02, out[2] stays empty.
    assertArrayEquals(new String[0], pids(out[2]));
  }

  /** Runs in the build's second test execution, where UserDefCompletionStop is "G1|expandProcess|2". */
  @Test
  void userDefCompletionStopEndsG1AfterTheSecondExpansion() throws Exception {
    // assumeTrue aborts the test as skipped, not failed, when the variable holds anything else or
    // is unset.
    Assumptions.assumeTrue("G1|expandProcess|2".equals(System.getenv("UserDefCompletionStop")));
    Object[] out = run("G1Completion", ASSEMBLY, ALL_ASSEMBLY, ROOT, NO_FILTER, PRODUCT_ROOT, NO_PRODUCT_FILTER);
    assertArrayEquals(new String[] {"0E01", "0E01,0F02,0E02", "0E01,0F03,0E03", "0E01,0F03,0E03,0F06,0E06", "0E01,0F05,0E05", "0E01,0F07,0E07"}, pids(out[0]));
    // out[0] matches G1Completion above, but with the stop in place out[2] is empty where it
    // otherwise holds the door and the kit.
    assertArrayEquals(new String[0], pids(out[2]));
  }
}
