/*
 * Runs the MBOM predecessor, assignment-filter and work-plan scenarios by name through
 * RemoteProcTest.run and runWith, passing each input as an "n=value" slot string in which pids of
 * one occurrence are joined by "|" and occurrences by ";". Slot constants come from
 * ProcessScenariosTest and SystemScenariosTest, and each result is read from the returned array by
 * index and compared through pids in short comma form. runWith also takes extra records written as
 * text, which the cycle tests use to add prerequisite and time-constraint connections; those tests
 * run under assertTimeoutPreemptively so that a traversal that keeps going fails after 20 seconds
 * rather than hanging the build.
 */
package com.lanvebex.completionServices.access;

import static com.lanvebex.completionServices.access.ProcessScenariosTest.LINE;
import static com.lanvebex.completionServices.access.ProcessScenariosTest.NO_FILTER;
import static com.lanvebex.completionServices.access.ProcessScenariosTest.NO_PRODUCT_FILTER;
import static com.lanvebex.completionServices.access.ProcessScenariosTest.NO_SYSTEM_FILTER;
import static com.lanvebex.completionServices.access.ProcessScenariosTest.PRODUCT_ROOT;
import static com.lanvebex.completionServices.access.ProcessScenariosTest.ROOT;
import static com.lanvebex.completionServices.access.ProcessScenariosTest.SYSTEM_ROOT;
import static com.lanvebex.completionServices.access.RemoteProcTest.P;
import static com.lanvebex.completionServices.access.RemoteProcTest.pids;
import static com.lanvebex.completionServices.access.RemoteProcTest.run;
import static com.lanvebex.completionServices.access.RemoteProcTest.runWith;
import static com.lanvebex.completionServices.access.SystemScenariosTest.NO_RESOURCE_FILTER;
import static com.lanvebex.completionServices.access.SystemScenariosTest.RESOURCE_ROOT;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.time.Duration;

import org.junit.jupiter.api.Test;

/**
 * The MBOM, predecessor and work-plan scenarios through RemoteProc on stubs/sample.data: bolting
 * 0E05 needs painting 0E02, which needs kit preparation 0E03, which needs cutting 0E07
 * (effectivity RED); the paint operation 1A03 needs the kit operation 1A04; the station 1A02
 * implements the paint plan's step 3A02, which implements painting; bolting is assigned the bolt
 * use 0B04, which shares its logical id with 0B07.
 */
class MBOMScenariosTest {

  /**
   * Slot 1 holds one occurrence: assembly, bolting instance, bolting.
   */
  static final String BOLTING = "1=" + P + "0E01|" + P + "0F05|" + P + "0E05";
  /**
   * Slot 9 holds one five-pid occurrence from the line through station 1A02 to the paint operation
   * 1A03.
   */
  static final String PAINT_OPERATION = "9=" + P + "1A01|" + P + "1B02|" + P + "1A02|" + P + "1B03|" + P + "1A03";
  /**
   * Slot 15 is also the plan root slot in PrimitivesTest.
   */
  static final String PLAN_ROOT = "15=" + P + "3A01", NO_PLAN_FILTER = "16=";
  /**
   * These are the short forms that pids returns, without P.
   */
  static final String PAINTING = "0E01,0F02,0E02", SANDING = "0E01,0F02,0E02,0F04,0E04", KIT_PREPARATION = "0E01,0F03,0E03",
      KIT_PICKING = "0E01,0F03,0E03,0F06,0E06", CUTTING = "0E01,0F07,0E07";

  @Test
  void oneLevelOfPredecessors() throws Exception {
    // One level from bolting reaches only painting.
    assertArrayEquals(new String[] {PAINTING}, pids(run("GetMBOMPredecessors1Level", BOLTING, ROOT, NO_FILTER)[0]));
  }

  @Test
  void twoLevelsOfPredecessors() throws Exception {
    // Two levels add kit preparation, painting's predecessor, and sanding, which painting holds.
    assertArrayEquals(new String[] {PAINTING, SANDING, KIT_PREPARATION}, pids(run("GetMBOMPredecessors2Level", BOLTING, ROOT, NO_FILTER)[0]));
  }

  @Test
  void allLevelsOfPredecessorsAndTheirExpansion() throws Exception {
    // All levels continue to cutting, kit preparation's predecessor, and bring in kit picking as
    // well.
    assertArrayEquals(new String[] {PAINTING, SANDING, KIT_PREPARATION, KIT_PICKING, CUTTING},
        pids(run("GetMBOMPredecessorsAllLevel", BOLTING, ROOT, NO_FILTER)[0]));
  }

  @Test
  void allLevelsWithAConfigurationFilterLeaveOutCutting() throws Exception {
    // Slot 4 carries the BLUE filter instead of NO_FILTER, and cutting, with effectivity RED,
    // drops out.
    assertArrayEquals(new String[] {PAINTING, SANDING, KIT_PREPARATION, KIT_PICKING},
        pids(run("GetMBOMPredecessorsAllLevel", BOLTING, ROOT, "4=" + ProductScenariosTest.BLUE)[0]));
  }

  @Test
  void allLevelsOfCyclicPredecessorsEnd() {
    // cutting needs bolting
    String[] data = {"bus ~0C0A DELFmiProcessPrerequisiteCnx", "rel ~0C8A VPLMrel/PLMConnection/V_Owner ~0E01 ~0C0A",
        "path ~0D1A SemanticRelation ~0C0A ~0F07 attribute[Role]=56", "path ~0D1B SemanticRelation ~0C0A ~0F05 attribute[Role]=55"};
    // The prerequisite connection 0C0A is owned by 0E01 and its two paths point at 0F07 and 0F05;
    // the result now also holds bolting itself, reached back through cutting.
    assertArrayEquals(new String[] {PAINTING, SANDING, KIT_PREPARATION, KIT_PICKING, "0E01,0F05,0E05", CUTTING},
        assertTimeoutPreemptively(Duration.ofSeconds(20), () -> pids(runWith(data, "GetMBOMPredecessorsAllLevel", BOLTING, ROOT, NO_FILTER)[0])));
  }

  @Test
  void productsThroughTheAssignmentFilterIncludeTheUsesOfTheSameLogicalId() throws Exception {
    String painting = P + "0E01|" + P + "0F02|" + P + "0E02";
    // Slot 1 holds two occurrences, bolting and painting, separated by ";".
    Object[] out = run("GetProductsThroughMBOMAssignmentFilter", BOLTING + ";" + painting, ROOT, NO_FILTER, PRODUCT_ROOT, NO_PRODUCT_FILTER);
    // Both uses that end on 0A04 come back, through 0B04 and through 0B07.
    assertArrayEquals(new String[] {"0A01,0B04,0A04", "0A01,0B07,0A04"}, pids(out[2]));
  }

  @Test
  void workplanWithMBOMFollowsThePredecessorsOfSystemsAndProcesses() throws Exception {
    Object[] out = run("WorkplanWithMBOMFromPreviousCompletion", PAINT_OPERATION, LINE, SYSTEM_ROOT, NO_SYSTEM_FILTER, RESOURCE_ROOT, NO_RESOURCE_FILTER,
        ROOT, NO_FILTER, PRODUCT_ROOT, NO_PRODUCT_FILTER);
    // out[0] is the processes, out[2] the door and out[8] the robot.
    assertArrayEquals(new String[] {PAINTING, SANDING, KIT_PREPARATION, KIT_PICKING, CUTTING}, pids(out[0]));
    assertArrayEquals(new String[] {"0A01,0B02,0A02"}, pids(out[2]));
    assertArrayEquals(new String[] {"2A01,2B02,2A02"}, pids(out[8]));
  }

  @Test
  void workplanWithMBOMEndsOnCyclicPredecessors() throws Exception {
    String[] timeConstraint = {"bus ~1C05 DELLmiTimeConstraintCnx attribute[DELLmiTimeConstraintCnx.V_MaterialNeed]=TRUE",
        "rel ~1C85 VPLMrel/PLMConnection/V_Owner ~1A01 ~1C05"};
    // the kit operation needs the paint operation, which needs it
    String[] operationCycle = {timeConstraint[0], timeConstraint[1],
        "path ~1D09 SemanticRelation ~1C05 ~1B04 attribute[Role]=249", "path ~1D0A SemanticRelation ~1C05 ~1B02,~1B03 attribute[Role]=248"};
    // a second station 1A05 whose operation 1A06 needs the first station, whose paint operation needs the second station
    String[] stationCycle = {timeConstraint[0], timeConstraint[1],
        "bus ~1A05 DELLmiGeneralSystemReference", "rel ~1B05 DELLmiProductionSystemInstance ~1A01 ~1A05",
        "bus ~1A06 DELLmiOperationReference", "rel ~1B06 DELLmiOperationInstance ~1A05 ~1A06",
        "path ~1D09 SemanticRelation ~1C05 ~1B05,~1B06 attribute[Role]=249", "path ~1D0A SemanticRelation ~1C05 ~1B02 attribute[Role]=248",
        "bus ~1C06 DELLmiTimeConstraintCnx attribute[DELLmiTimeConstraintCnx.V_MaterialNeed]=TRUE",
        "rel ~1C86 VPLMrel/PLMConnection/V_Owner ~1A01 ~1C06",
        "path ~1D0B SemanticRelation ~1C06 ~1B02,~1B03 attribute[Role]=249", "path ~1D0C SemanticRelation ~1C06 ~1B05 attribute[Role]=248"};
    // The same array serves both runs, so changing slot 0 below changes the input of the second
    // run only.
    String[] slots = {PAINT_OPERATION, LINE, SYSTEM_ROOT, NO_SYSTEM_FILTER, RESOURCE_ROOT, NO_RESOURCE_FILTER, ROOT, NO_FILTER, PRODUCT_ROOT, NO_PRODUCT_FILTER};
    // Both runs count against one 20-second limit.
    assertTimeoutPreemptively(Duration.ofSeconds(20), () -> {
      assertArrayEquals(new String[] {PAINTING, SANDING, KIT_PREPARATION, KIT_PICKING, CUTTING},
          pids(runWith(operationCycle, "WorkplanWithMBOMFromPreviousCompletion", slots)[0]));
      // Slot 9 now holds only the station occurrence, three pids long.
      slots[0] = "9=" + P + "1A01|" + P + "1B02|" + P + "1A02";
      // out[4] gets both the station and its paint operation once the cycle through 1A05 is
      // closed.
      assertArrayEquals(new String[] {"1A01,1B02,1A02", "1A01,1B02,1A02,1B03,1A03"},
          pids(runWith(stationCycle, "WorkplanWithMBOMFromPreviousCompletion", slots)[4]));
    });
  }

  @Test
  void uc1GoesFromTheSystemToResourcesWorkPlansProcessesAndProducts() throws Exception {
    Object[] out = run("UC1Completion", PAINT_OPERATION, LINE, SYSTEM_ROOT, NO_SYSTEM_FILTER, PLAN_ROOT, NO_PLAN_FILTER, RESOURCE_ROOT, NO_RESOURCE_FILTER,
        ROOT, NO_FILTER, PRODUCT_ROOT, NO_PRODUCT_FILTER);
    // UC1 reaches the plan step in out[6] and the robot in out[8], then painting with sanding in
    // out[0] and the door in out[2].
    assertArrayEquals(new String[] {"3A01,3B02,3A02"}, pids(out[6]));
    assertArrayEquals(new String[] {"2A01,2B02,2A02"}, pids(out[8]));
    assertArrayEquals(new String[] {PAINTING, SANDING}, pids(out[0]));
    assertArrayEquals(new String[] {"0A01,0B02,0A02"}, pids(out[2]));
  }

  @Test
  void uc2GoesFromTheWorkPlanToProcessesAndProducts() throws Exception {
    // Slots 13 and 14 both get the plan root 3A01.
    Object[] out = run("UC2Completion", "13=" + P + "3A01", "14=" + P + "3A01", PLAN_ROOT, NO_PLAN_FILTER, ROOT, NO_FILTER, PRODUCT_ROOT, NO_PRODUCT_FILTER);
    // out[6] holds the bare root 3A01 besides its step.
    assertArrayEquals(new String[] {"3A01", "3A01,3B02,3A02"}, pids(out[6]));
    assertArrayEquals(new String[] {PAINTING, SANDING}, pids(out[0]));
    assertArrayEquals(new String[] {"0A01,0B02,0A02"}, pids(out[2]));
  }
}
