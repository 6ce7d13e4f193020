package com.lanvebex.completionServices.access;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import example.ExampleHost;

import matrix.db.Context;

import org.junit.jupiter.api.Test;

class RemoteProcTest {

  /**
   * This is 28 zeros. Every pid in the data is P plus a four-character suffix.
   */
  static final String P = "0000000000000000000000000000";

  static Object[] run(String scenario, String... slots) throws Exception {
    // Each call opens its own Context on the data file.
    return RemoteProc.run(new Context("stubs/sample.data", "test"), ExampleHost.values(scenario, slots));
  }

  /** Runs on stubs/sample.data with the given lines added to it (~ stands for the leading zeros of each pid). */
  static Object[] runWith(String[] dataLines, String scenario, String... slots) throws Exception {
    // The lines are copied so that stubs/sample.data itself is never changed.
    List<String> lines = new ArrayList<>(Files.readAllLines(Path.of("stubs/sample.data")));
    Arrays.stream(dataLines).map(line -> line.replace("~", P)).forEach(lines::add);
    Path data = Files.createTempFile("sample", ".data");
    // The temporary file is removed when the JVM exits, not when this run ends.
    data.toFile().deleteOnExit();
    Files.write(data, lines);
    return RemoteProc.run(new Context(data.toString(), "test"), ExampleHost.values(scenario, slots));
  }

  /** The pids of each serialized occurrence or connection, without their compiled forms and the zeros that lead every pid. */
  static String[] pids(Object slot) {
    // Outputs separate pids with commas, and the regex drops each "|" plus the hex after it. A
    // "|"-joined input path like DOOR would therefore keep only its first pid here.
    return Arrays.stream((String[]) slot).map(s -> s.replaceAll("\\|[0-9A-F]+", "").replace(P, "")).sorted().toArray(String[]::new);
  }

  @Test
  void failuresComeBackInTheErrorLayout() throws Exception {
    Object[] unknown = run("NoSuchScenario");
    // Every failure gives a 12-element array with the exception's simple name at index 9.
    assertEquals(12, unknown.length);
    assertEquals("ClassNotFoundException", unknown[9]);

    // A path of only reference and instance has an even number of pids.
    String even = P + "0A01|" + P + "0B02";
    Object[] evenLength = run("A1Completion", "5=" + even, "6=" + even, "7=" + P + "0A01", "8=");
    assertEquals(12, evenLength.length);
    assertEquals("InvalidParameterException", evenLength[9]);

    // a product reference with several minor versions whose best-so-far value is empty
    Object[] noBestSoFar = runWith(new String[] {"bus ~0A09 VPMReference minororder=1 isbestsofar="}, "A1Completion", "5=" + P + "0A09", "6=" + P + "0A09", "7=" + P + "0A09", "8=");
    assertEquals(12, noBestSoFar.length);
    assertEquals("MatrixException", noBestSoFar[9]);
  }
}
