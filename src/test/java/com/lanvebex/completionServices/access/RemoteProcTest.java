package com.lanvebex.completionServices.access;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import matrix.db.Context;

import org.junit.jupiter.api.Test;

class RemoteProcTest {

  static final String P = "0000000000000000000000000000";

  static Object[] run(String scenario, String... slots) throws Exception {
    Object[] values = new Object[21];
    values[0] = scenario;
    for (String slot : slots) {
      int eq = slot.indexOf('=');
      values[Integer.parseInt(slot.substring(0, eq))] = slot.substring(eq + 1).split(";");
    }
    return RemoteProc.run(new Context("stubs/sample.data", "test"), values);
  }

  /** The pids of each serialized occurrence, without the compiled forms. */
  static String[] pids(Object slot) {
    return Arrays.stream((String[]) slot).map(s -> s.replaceAll("\\|[0-9A-F]{32}", "").replace(P, "")).sorted().toArray(String[]::new);
  }

  @Test
  void failuresComeBackInTheErrorLayout() throws Exception {
    Object[] unknown = run("NoSuchScenario");
    assertEquals(12, unknown.length);
    assertEquals("ClassNotFoundException", unknown[9]);

    String even = P + "0A01|" + P + "0B02";
    Object[] evenLength = run("A1Completion", "5=" + even, "6=" + even, "7=" + P + "0A01", "8=");
    assertEquals(12, evenLength.length);
    assertEquals("InvalidParameterException", evenLength[9]);
  }

  @Test
  void a1CompletesProductsProcessesAndConnections() throws Exception {
    Object[] out = run("A1Completion", "5=" + P + "0A01", "6=" + P + "0A01", "7=" + P + "0A01", "8=", "3=" + P + "0E01", "4=");
    assertEquals(14, out.length);
    assertArrayEquals(new String[] {"0A01", "0A01,0B02,0A02", "0A01,0B03,0A03", "0A01,0B04,0A04"}, pids(out[2]));
    assertArrayEquals(new String[] {"0C01"}, pids(out[3]));
    assertArrayEquals(new String[] {"0E01,0F02,0E02", "0E01,0F02,0E02,0F04,0E04"}, pids(out[0]));
    assertArrayEquals(new String[] {"0C02"}, pids(out[1]));
  }
}
