package com.lanvebex.completionServices.access;

import static com.lanvebex.completionServices.access.ProcessScenariosTest.LINE;
import static com.lanvebex.completionServices.access.ProcessScenariosTest.NO_SYSTEM_FILTER;
import static com.lanvebex.completionServices.access.ProcessScenariosTest.OPERATIONS;
import static com.lanvebex.completionServices.access.ProcessScenariosTest.SYSTEM_ROOT;
import static com.lanvebex.completionServices.access.RemoteProcTest.P;
import static com.lanvebex.completionServices.access.RemoteProcTest.pids;
import static com.lanvebex.completionServices.access.RemoteProcTest.run;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import org.junit.jupiter.api.Test;

/**
 * The system and resource scenarios through RemoteProc on stubs/sample.data: the plant 2A01 holds
 * the robot 2A02 that holds the paint gun 2A03 (effectivity RED); the robot implements the station
 * 1A02, is the line's candidate resource scope, the line is positioned in the plant, and the paint
 * operation 1A03 can use the gun; the
 * station implements painting, which implements the door.
 */
class SystemScenariosTest {

  /**
   * Slot 19 is the resource root, the plant. An empty slot 20 means no resource filter.
   */
  static final String RESOURCE_ROOT = "19=" + P + "2A01", NO_RESOURCE_FILTER = "20=";
  static final String[] ROBOT_AND_GUN = {"2A01,2B02,2A02", "2A01,2B02,2A02,2B03,2A03"};

  @Test
  void o1FindsTheResourcesThatImplementTheSystemsAndExpandsThem() throws Exception {
    Object[] out = run("O1Completion", OPERATIONS, LINE, SYSTEM_ROOT, NO_SYSTEM_FILTER, RESOURCE_ROOT, NO_RESOURCE_FILTER);
    // out[8] holds resource occurrences. The gun is included even though its effectivity is RED,
    // because no resource filter is given.
    assertArrayEquals(ROBOT_AND_GUN, pids(out[8]));
  }

  @Test
  void o2FindsTheCandidateScopeTheCapableResourceAndThePositioningContext() throws Exception {
    Object[] out = run("O2Completion", OPERATIONS, LINE, SYSTEM_ROOT, NO_SYSTEM_FILTER, RESOURCE_ROOT, NO_RESOURCE_FILTER);
    // Unlike O1, this scenario also returns the plant root itself.
    assertArrayEquals(new String[] {"2A01", ROBOT_AND_GUN[0], ROBOT_AND_GUN[1]}, pids(out[8]));
  }

  @Test
  void processWithCandRscKeepsTheSystemsAndTheirCandidateScope() throws Exception {
    Object[] out = run("ProcessWithCandRscCompletion", OPERATIONS, LINE, SYSTEM_ROOT, NO_SYSTEM_FILTER, RESOURCE_ROOT, NO_RESOURCE_FILTER);
    // out[4] holds system occurrences.
    assertArrayEquals(new String[] {"1A01,1B02,1A02,1B03,1A03", "1A01,1B04,1A04"}, pids(out[4]));
    // The candidate scope brings the robot, but not the gun below it.
    assertArrayEquals(new String[] {"2A01", ROBOT_AND_GUN[0]}, pids(out[8]));
  }

  @Test
  void fromResourceToProductGoesThroughTheSystemAndTheProcess() throws Exception {
    // The input is the robot occurrence. The chain runs from the robot to the station 1A02, then
    // to painting 0E02, then to the door 0A02, and each step adds exactly one occurrence.
    Object[] out = run("FromResourceToProductCompletion", "17=" + P + "2A01|" + P + "2B02|" + P + "2A02", "18=" + P + "2A01", RESOURCE_ROOT, NO_RESOURCE_FILTER,
        SYSTEM_ROOT, NO_SYSTEM_FILTER, "3=" + P + "0E01", "4=", "7=" + P + "0A01", "8=");
    assertArrayEquals(new String[] {"1A01,1B02,1A02"}, pids(out[4]));
    assertArrayEquals(new String[] {"0E01,0F02,0E02"}, pids(out[0]));
    assertArrayEquals(new String[] {"0A01,0B02,0A02"}, pids(out[2]));
  }
}
