/*
 * Runs each product-side completion scenario through RemoteProc.run on stubs/sample.data and
 * checks the sorted pids that come back in each output slot. Inputs are "N=value" slot strings: a
 * pid path joined by "|", or an empty value after "=" for no filter. Outputs are arrays of
 * comma-joined pid paths. The helper pids from RemoteProcTest strips any "|" suffix and the
 * leading zeros and sorts the result, so every expected array is written in sorted order rather
 * than in the order the scenario returns it.
 */
package com.lanvebex.completionServices.access;

import static com.lanvebex.completionServices.access.RemoteProcTest.P;
import static com.lanvebex.completionServices.access.RemoteProcTest.pids;
import static com.lanvebex.completionServices.access.RemoteProcTest.run;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

/**
 * The product-side scenarios through RemoteProc on stubs/sample.data: the car 0A01 holds the door
 * 0A02, the body 0A03 (effectivity RED) and the bolt 0A04, used twice, that connection 0C01 fastens
 * to both through its first use;
 * painting 0E02 implements the door and bolting 0E05 (a Fasten process) the bolt.
 */
class ProductScenariosTest {

  /**
   * Slot keys as the scenarios below use them: 5 to 8 for the product side and 3 and 4 for the
   * process side. NO_FILTER and NO_PROCESS_FILTER leave the value empty.
   */
  static final String CAR = "5=" + P + "0A01", ALL_CAR = "6=" + P + "0A01", ROOT = "7=" + P + "0A01", NO_FILTER = "8=";
  static final String PROCESS_ROOT = "3=" + P + "0E01", NO_PROCESS_FILTER = "4=";
  /**
   * Input paths are reference, instance, reference, each pid in full and joined by "|". Outputs
   * come back comma-joined instead.
   */
  static final String DOOR = P + "0A01|" + P + "0B02|" + P + "0A02", BOLT = P + "0A01|" + P + "0B04|" + P + "0A04";
  static final String BLUE = "666C740100016F7074696F6E733D424C55453B6D6F64656C733D";
  /**
   * PARTS are the three first-level paths in sorted order, so PARTS[0] is the door, PARTS[1] the
   * body and PARTS[2] the first use of the bolt.
   */
  static final String[] PARTS = {"0A01,0B02,0A02", "0A01,0B03,0A03", "0A01,0B04,0A04"};
  /**
   * The bolt's second use goes through instance 0B07. It sorts after every entry of PARTS.
   */
  static final String SECOND_BOLT = "0A01,0B07,0A04";

  @Test
  void a1ExpandsProductsFindsFastenersAndTheirProcesses() throws Exception {
    Object[] out = run("A1Completion", CAR, ALL_CAR, ROOT, NO_FILTER, PROCESS_ROOT, NO_PROCESS_FILTER);
    // "0A01" sorts first because it is a prefix of every path. Both uses of the bolt appear even
    // though the fastener goes through only the first.
    assertArrayEquals(new String[] {"0A01", PARTS[0], PARTS[1], PARTS[2], SECOND_BOLT}, pids(out[2]));
    assertArrayEquals(new String[] {"0C01"}, pids(out[3]));
    // Painting's child occurrence 0E04 comes back along with painting 0E02 and bolting 0E05.
    assertArrayEquals(new String[] {"0E01,0F02,0E02", "0E01,0F02,0E02,0F04,0E04", "0E01,0F05,0E05"}, pids(out[0]));
    // Slot 1 holds a single connection, 0C01's process-side counterpart 0C03.
    assertArrayEquals(new String[] {"0C03"}, pids(out[1]));
  }

  @Test
  void a1WithAConfigurationFilterLeavesOutTheBody() throws Exception {
    // The only change from the test above is the compiled filter in slot 8.
    Object[] out = run("A1Completion", CAR, ALL_CAR, ROOT, "8=" + BLUE, PROCESS_ROOT, NO_PROCESS_FILTER);
    // Only the body path 0A01,0B03,0A03 drops out. Both bolt uses stay.
    assertArrayEquals(new String[] {"0A01", PARTS[0], PARTS[2], SECOND_BOLT}, pids(out[2]));
    // The root entry carries the filter's compiled form after a "|". The pids helper strips that
    // suffix, so this check reads the raw slot instead.
    assertTrue(Arrays.asList((String[]) out[2]).contains(P + "0A01|" + BLUE));
  }

  @Test
  void a3_1KeepsOnlyTheProductRoot() throws Exception {
    Object[] out = run("A3_1Completion", CAR, ALL_CAR, ROOT, NO_FILTER, PROCESS_ROOT, NO_PROCESS_FILTER);
    // The product slot shrinks to the root alone, while the process slot matches the full A1
    // result.
    assertArrayEquals(new String[] {"0A01"}, pids(out[2]));
    assertArrayEquals(new String[] {"0E01,0F02,0E02", "0E01,0F02,0E02,0F04,0E04", "0E01,0F05,0E05"}, pids(out[0]));
  }

  @Test
  void fac2AddsTheFastenerAndThePartsOnItsOtherSide() throws Exception {
    // Starts from the door path in slots 5 and 6 and passes no process slots. Fastener 0C01 brings
    // in the bolt's first use and the body, but never the second bolt use 0B07.
    Object[] out = run("FAC2Completion", "5=" + DOOR, "6=" + DOOR, ROOT, NO_FILTER);
    assertArrayEquals(PARTS, pids(out[2]));
    assertArrayEquals(new String[] {"0C01"}, pids(out[3]));
  }

  @Test
  void fac2PrdAddsOnlyTheFastener() throws Exception {
    // With slot 6 left out, the result is the door and the bolt only. The body is not added.
    Object[] out = run("FAC2_PRDCompletion", "5=" + DOOR, ROOT, NO_FILTER);
    assertArrayEquals(new String[] {PARTS[0], PARTS[2]}, pids(out[2]));
  }

  @Test
  void r1KeepsTheFastenProcesses() throws Exception {
    // Of the three process paths, only bolting 0E05 survives.
    Object[] out = run("R1Completion", "5=" + DOOR, "6=" + DOOR, ROOT, NO_FILTER, PROCESS_ROOT, NO_PROCESS_FILTER);
    assertArrayEquals(PARTS, pids(out[2]));
    assertArrayEquals(new String[] {"0E01,0F05,0E05"}, pids(out[0]));
  }

  @Test
  void wipMidGoesFromTheProcessToItsProductsAndBack() throws Exception {
    String painting = P + "0E01|" + P + "0F02|" + P + "0E02";
    // The process slots come first here (1 to 4) and the product slots (7 and 8) after.
    Object[] out = run("WipMid", "1=" + painting, "2=" + painting, PROCESS_ROOT, NO_PROCESS_FILTER, ROOT, NO_FILTER);
    // From painting alone, both process branches come back, and so do all three first-level parts.
    assertArrayEquals(new String[] {"0E01,0F02,0E02", "0E01,0F02,0E02,0F04,0E04", "0E01,0F05,0E05"}, pids(out[0]));
    assertArrayEquals(PARTS, pids(out[2]));
  }

  /** Runs in the build's second test execution, where UserDefCompletionStop is "A1|expandProduct". */
  @Test
  void userDefCompletionStopEndsTheScenarioAfterTheStep() throws Exception {
    // Skipped unless the environment variable is set to exactly this value.
    Assumptions.assumeTrue("A1|expandProduct".equals(System.getenv("UserDefCompletionStop")));
    Object[] out = run("A1Completion", CAR, ALL_CAR, ROOT, NO_FILTER, PROCESS_ROOT, NO_PROCESS_FILTER);
    assertArrayEquals(new String[] {"0A01", PARTS[0], PARTS[1], PARTS[2], SECOND_BOLT}, pids(out[2]));
    // The product expansion completes, but the process slot stays empty because the scenario ends
    // after that step.
    assertArrayEquals(new String[0], pids(out[0]));
  }
}
