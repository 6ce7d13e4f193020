package com.lanvebex.completionServices.access;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import example.ExampleHost;

import matrix.db.Context;

import org.junit.jupiter.api.Test;

class RemoteProcTest {

  static final String P = "0000000000000000000000000000";

  static Object[] run(String scenario, String... slots) throws Exception {
    return RemoteProc.run(new Context("stubs/sample.data", "test"), ExampleHost.values(scenario, slots));
  }

  /** The pids of each serialized occurrence or connection, without their compiled forms and the zeros that lead every pid. */
  static String[] pids(Object slot) {
    return Arrays.stream((String[]) slot).map(s -> s.replaceAll("\\|[0-9A-F]+", "").replace(P, "")).sorted().toArray(String[]::new);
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
}
