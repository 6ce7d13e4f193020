// Stand-in for the platform's configuration trace tool: traces to standard output when the
// CFG_NAVSERVICES_TRACES environment variable is set.
package com.lanvebex.vplm.config.services.tools;

import matrix.db.Context;

public class ConfigTraceUtil {

  public static boolean areTracesOn() {
    return System.getenv("CFG_NAVSERVICES_TRACES") != null;
  }

  public static void TRACE(String text) {
    System.out.println(text);
  }

  public static void printEnvironment(Context context) {
    TRACE("Configuration services for user " + context.getUser());
  }
}
