// Stand-in for the PLM server's part, as a short example: opens the database stand-in on a data
// file, builds the positional values that RemoteProc reads and prints what it answers.
// Arguments: DATAFILE SCENARIO [SLOT=OCC;OCC...]...  where SLOT is an input slot (1/2 selected/all
// processes, 3/4 process filter roots/compiled forms, 5/6 products, 7/8 product filters, 9/10
// production systems, 11/12, 13/14 work plans, 15/16, 17/18 resources, 19/20) and an occurrence is
// its pids joined by '|'.
package example;

import com.lanvebex.completionServices.access.RemoteProc;

import java.util.Arrays;

import matrix.db.Context;

public class ExampleHost {

  public static void main(String[] args) throws Exception {
    Context context = new Context(args[0], "example");
    Object[] output = RemoteProc.run(context, values(args[1], Arrays.copyOfRange(args, 2, args.length)));
    for (int i = 0; i < output.length; i++) {
      Object value = output[i];
      System.out.println(i + ": " + (value instanceof String[] ? String.join("  ", (String[]) value) : value));
    }
  }

  /** The positional values that RemoteProc reads: the scenario in slot 0, then each SLOT=OCC;OCC... in its slot. */
  public static Object[] values(String scenario, String... slots) {
    Object[] values = new Object[21];
    values[0] = scenario;
    for (String slot : slots) {
      int eq = slot.indexOf('=');
      values[Integer.parseInt(slot.substring(0, eq))] = slot.substring(eq + 1).split(";");
    }
    return values;
  }
}
