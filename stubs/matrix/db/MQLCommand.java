// Stand-in for the PLM database server's client API (matrix.db.MQLCommand): runs the MQL commands
// that the completion code sends on the in-memory database (Database) and answers in "dump tcl"
// lines: one line per object, a braced record holding one braced field per selectable, each
// holding its values braced, e.g. {{{P1}} {{I1} {I2}}}. A bus query leads its record with the
// type, name and revision fields, a connection or path query with the type field. A command that
// cannot run answers "Error: ...".
package matrix.db;

import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import matrix.util.MatrixException;

public class MQLCommand {

  private static final Set<String> KERNEL_TRACES = new TreeSet<>();

  public static Reader runCommandStream(Context context, String command) throws MatrixException {
    return new StringReader(run(context, command));
  }

  public boolean executeCommand(Context context, String command, String... args) throws MatrixException {
    for (int i = args.length; i >= 1; i--) {
      command = command.replace("$" + i, args[i - 1]);
    }
    return !run(context, command).startsWith("Error");
  }

  public boolean executeCommand(Context context, String command, List<String> args) throws MatrixException {
    return executeCommand(context, command, args.toArray(new String[0]));
  }

  static String run(Context context, String command) {
    try {
      return new Command(context, command.trim()).run();
    } catch (MatrixException | RuntimeException e) {
      return "Error: " + e.getMessage() + "\n";
    }
  }

  /** One command, read left to right. */
  private static class Command {
    private final Context _context;
    private final Database _db;
    private final String _s;
    private int _pos;

    Command(Context context, String s) {
      _context = context;
      _db = context._database;
      _s = s;
    }

    private String word() {
      while (_pos < _s.length() && Character.isWhitespace(_s.charAt(_pos))) _pos++;
      int start = _pos, depth = 0;
      while (_pos < _s.length() && (depth > 0 || !Character.isWhitespace(_s.charAt(_pos)))) {
        char c = _s.charAt(_pos++);
        if (c == '[') depth++;
        else if (c == ']') depth--;
      }
      return _s.substring(start, _pos);
    }

    private String peek() {
      int saved = _pos;
      String w = word();
      _pos = saved;
      return w;
    }

    private boolean accept(String... words) {
      int saved = _pos;
      for (String w : words) {
        if (!word().equalsIgnoreCase(w)) {
          _pos = saved;
          return false;
        }
      }
      return true;
    }

    String run() throws MatrixException {
      if (accept("add", "set")) {
        _context.addSet(word());
        return "";
      }
      if (accept("temp", "query", "bus")) return query("bus", word(), word(), word());
      if (accept("query", "connection", "rel")) return query("rel", word(), "*", "*");
      if (accept("query", "path", "type")) return query("path", word(), "*", "*");
      if (accept("print", "set")) {
        List<Database.Item> items = _context.set(word());
        return output(items, 0);
      }
      if (accept("print", "type") || accept("print", "rel")) {
        String type = word();
        // This stub prints only the derivative selectable of a type or relationship. Real MQL
        // print accepts other selectables too.
        if (!accept("select", "derivative")) throw new MatrixException("Unsupported print: " + _s);
        if (!_db.declared(type)) {
          throw new MatrixException("Type '" + type + "' does not exist");
        }
        return "{" + field(_db.derivatives(type)) + "}\n";
      }
      if (accept("print", "trace")) {
        synchronized (KERNEL_TRACES) {
          return "trace type " + String.join(",", KERNEL_TRACES) + "\n";
        }
      }
      if (accept("trace", "type")) {
        List<String> types = Arrays.asList(word().split(","));
        synchronized (KERNEL_TRACES) {
          if (accept("on")) KERNEL_TRACES.addAll(types);
          else if (accept("off")) KERNEL_TRACES.removeAll(types);
          else throw new MatrixException("Expected on or off: " + _s);
        }
        return "";
      }
      if (accept("execute", "program", "ConfigFilterFactory")) {
        String action = word();
        String name = word();
        if (action.equals("init")) {
          _context.putFilter(name, accept("binary") ? word() : "");
          return "";
        }
        if (action.equals("release") && _context.getFilter(name) != null) {
          _context.removeFilter(name);
          return "";
        }
        throw new MatrixException("ConfigFilterFactory cannot " + action + " '" + name + "'");
      }
      // Only the commands listed above run in this stub. The real MQL language accepts many more,
      // and here any other command gives this error.
      throw new MatrixException("Unsupported command: " + _s);
    }

    private String query(String kind, String typePattern, String namePattern, String revisionPattern) throws MatrixException {
      String vaults = "*";
      if (accept("vault")) {
        String next = peek();
        if (!Arrays.asList("where", "select", "onto", "startswithany", "").contains(next.toLowerCase())) vaults = word().replace("\"", "");
      }
      Set<String> startPids = null;
      if (accept("startswithany")) {
        startPids = new LinkedHashSet<>();
        while (!peek().isEmpty() && !peek().equalsIgnoreCase("where") && !peek().equalsIgnoreCase("select")) {
          startPids.add(word());
        }
      }
      String where = "";
      if (accept("where")) where = whereClause();
      List<Database.Item> found = new ArrayList<>();
      for (Database.Item item : _db.items(kind)) {
        if (_db.isKindOf(item.type(), typePattern)
            && Database.wildcard(item.get("name"), namePattern)
            && Database.wildcard(item.get("revision"), revisionPattern)
            && Database.inVaults(item, vaults)
            && (startPids == null || (!item.elements.isEmpty() && startPids.contains(item.elements.get(0).get("physicalid"))))
            && _db.where(item, where, _context)) {
          found.add(item);
        }
      }
      if (accept("onto", "set")) {
        List<Database.Item> set = _context.set(word());
        for (Database.Item item : found) {
          if (!set.contains(item)) set.add(item);
        }
        return "";
      }
      return output(found, kind.equals("bus") ? 3 : 1);
    }

    private String whereClause() {
      while (_pos < _s.length() && Character.isWhitespace(_s.charAt(_pos))) _pos++;
      if (_pos < _s.length() && _s.charAt(_pos) == '"') {
        int end = _s.indexOf('"', _pos + 1);
        String clause = _s.substring(_pos + 1, end);
        _pos = end + 1;
        return clause;
      }
      int end = _s.length();
      for (String keyword : new String[] {" select ", " onto set "}) {
        int at = _s.indexOf(keyword, _pos);
        if (at >= 0 && at < end) end = at;
      }
      String clause = _s.substring(_pos, end);
      _pos = end;
      return clause;
    }

    /** The selected fields of each item, led by its type (and name and revision for a bus). */
    private String output(List<Database.Item> items, int leading) throws MatrixException {
      if (!accept("select")) throw new MatrixException("Expected select: " + _s);
      accept("notsubstitute");
      List<String> selectables = new ArrayList<>();
      while (!peek().isEmpty() && !peek().equalsIgnoreCase("dump")) selectables.add(word());
      if (!accept("dump", "tcl")) throw new MatrixException("Expected dump tcl: " + _s);
      StringBuilder out = new StringBuilder();
      for (Database.Item item : items) {
        out.append('{');
        String[] lead = {item.type(), item.get("name"), item.get("revision")};
        for (int i = 0; i < leading; i++) out.append(field(Arrays.asList(lead[i]))).append(' ');
        for (String selectable : selectables) out.append(field(_db.select(item, selectable, _context))).append(' ');
        out.setLength(out.length() - 1);
        out.append("}\n");
      }
      return out.toString();
    }

    private static String field(Collection<String> values) {
      StringBuilder field = new StringBuilder("{");
      for (String value : values) field.append('{').append(value).append("} ");
      if (!values.isEmpty()) field.setLength(field.length() - 1);
      return field.append('}').toString();
    }
  }
}
