// Stand-in for the PLM database server: its objects held in memory, loaded from a plain data file,
// and the MQL commands and selectables that the completion code sends, answered from that data.
//
// Data file: one item per line; blank lines and lines starting with '#' are skipped. Tokens are
// separated by blanks; a token or a value holding blanks is written in single quotes ('Main
// Product'). Optional fields are key=value tokens after the fixed ones.
//   type NAME [PARENT]                      a business or relationship type and the type it derives from
//   bus PID TYPE [key=value ...]            a business object
//   rel PID TYPE FROMPID TOPID [key=value]  a relationship (an instance, a port or connection owner...)
//   path PID TYPE OWNERPID E1,E2,... [key=value]  a semantic-relation path owned by a bus or a rel,
//                                           its elements in order (pids of buses or rels)
// Keys: name, revision, vault (default vplm), majorid (default the pid), logicalid (default the
// pid), isbestsofar (default TRUE), minororder (default 0), and attribute[NAME] for attributes.
// A path also answers attribute[LastPIDAndRole] as its last element's pid, '|' and its Role.
// Declare every type used: the code asks for some by name (products need FastenerInstance).
package matrix.db;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import matrix.util.MatrixException;

public class Database {

  /** A business object, a relationship or a semantic-relation path. */
  public static class Item {
    public final String kind;
    public final Map<String, String> fields = new HashMap<>();
    public Item from, to, owner;
    public final List<Item> elements = new ArrayList<>();
    final List<Item> outgoing = new ArrayList<>(), incoming = new ArrayList<>(), paths = new ArrayList<>();

    Item(String kind) {
      this.kind = kind;
    }

    public String get(String key) {
      return fields.get(key);
    }

    public String type() {
      return fields.get("type");
    }
  }

  private final Map<String, String> _parentType = new HashMap<>();
  private final Map<String, Item> _byPid = new LinkedHashMap<>();
  private final List<String[]> _pathElementRefs = new ArrayList<>();

  public static Database load(String file) throws MatrixException {
    Database db = new Database();
    try {
      int lineNumber = 0;
      for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
        lineNumber++;
        line = line.trim();
        if (line.isEmpty() || line.startsWith("#")) {
          continue;
        }
        db.addLine(tokens(line), file + ":" + lineNumber);
      }
    } catch (IOException e) {
      throw new MatrixException(e);
    }
    db.link();
    return db;
  }

  static List<String> tokens(String line) {
    List<String> tokens = new ArrayList<>();
    StringBuilder current = null;
    boolean quoted = false;
    for (char c : line.toCharArray()) {
      if (c == '\'') {
        quoted = !quoted;
        if (current == null) {
          current = new StringBuilder();
        }
      } else if (Character.isWhitespace(c) && !quoted) {
        if (current != null) {
          tokens.add(current.toString());
        }
        current = null;
      } else {
        if (current == null) {
          current = new StringBuilder();
        }
        current.append(c);
      }
    }
    if (current != null) {
      tokens.add(current.toString());
    }
    return tokens;
  }

  private void addLine(List<String> t, String where) throws MatrixException {
    String kind = t.get(0);
    if (kind.equals("type")) {
      _parentType.put(t.get(1), t.size() > 2 ? t.get(2) : null);
      return;
    }
    int fixed = kind.equals("bus") ? 3 : kind.equals("rel") || kind.equals("path") ? 5 : -1;
    if (fixed < 0 || t.size() < fixed) {
      throw new MatrixException("Bad data line at " + where);
    }
    Item item = new Item(kind);
    String pid = t.get(1);
    item.fields.put("physicalid", pid);
    item.fields.put("id", pid);
    item.fields.put("type", t.get(2));
    item.fields.put("name", pid);
    item.fields.put("revision", "A");
    item.fields.put("vault", "vplm");
    item.fields.put("majorid", pid);
    item.fields.put("logicalid", pid);
    item.fields.put("isbestsofar", "TRUE");
    item.fields.put("minororder", "0");
    if (!kind.equals("bus")) {
      _pathElementRefs.add(new String[] {pid, t.get(3), t.get(4)});
    }
    for (String keyValue : t.subList(fixed, t.size())) {
      int eq = keyValue.indexOf('=');
      if (eq < 0) {
        throw new MatrixException("Expected key=value at " + where + ": " + keyValue);
      }
      item.fields.put(keyValue.substring(0, eq), keyValue.substring(eq + 1));
    }
    _byPid.put(pid, item);
  }

  private void link() throws MatrixException {
    for (String[] ref : _pathElementRefs) {
      Item item = _byPid.get(ref[0]);
      if (item.kind.equals("rel")) {
        item.from = find(ref[1]);
        item.to = find(ref[2]);
        item.from.outgoing.add(item);
        item.to.incoming.add(item);
      } else {
        item.owner = find(ref[1]);
        item.owner.paths.add(item);
        for (String element : ref[2].split(",")) {
          item.elements.add(find(element));
        }
        Item last = item.elements.get(item.elements.size() - 1);
        item.fields.put("attribute[LastPIDAndRole]", last.get("physicalid") + "|" + item.fields.getOrDefault("attribute[Role]", ""));
      }
    }
  }

  private Item find(String pid) throws MatrixException {
    Item item = _byPid.get(pid);
    if (item == null) {
      throw new MatrixException("Unknown physicalid in data file: " + pid);
    }
    return item;
  }

  public Item get(String pid) {
    return _byPid.get(pid);
  }

  public Collection<Item> items(String kind) {
    List<Item> items = new ArrayList<>();
    for (Item item : _byPid.values()) {
      if (item.kind.equals(kind)) {
        items.add(item);
      }
    }
    return items;
  }

  // ---- types

  /** True when the type, or a type it derives from, matches one entry of the comma-separated pattern. */
  public boolean isKindOf(String type, String pattern) {
    for (String t = type; t != null; t = _parentType.get(t)) {
      if (matches(t, pattern)) {
        return true;
      }
    }
    return false;
  }

  /** True when the value matches one entry of the comma-separated pattern. */
  public static boolean matches(String value, String pattern) {
    for (String entry : pattern.split(",")) {
      if (!entry.isEmpty() && wildcard(value, entry.trim())) {
        return true;
      }
    }
    return false;
  }

  /** True when the item lies in one of the comma-separated vaults, or the pattern is "*". */
  public static boolean inVaults(Item item, String vaults) {
    return vaults.equals("*") || Arrays.asList(vaults.split(",")).contains(item.get("vault"));
  }

  public boolean declared(String type) {
    return _parentType.containsKey(type);
  }

  /** The types that derive from the given one, at any depth. */
  public List<String> derivatives(String type) {
    List<String> result = new ArrayList<>();
    for (String candidate : _parentType.keySet()) {
      if (!candidate.equals(type) && isKindOf(candidate, type)) {
        result.add(candidate);
      }
    }
    Collections.sort(result);
    return result;
  }

  public static boolean wildcard(String value, String pattern) {
    StringBuilder regex = new StringBuilder();
    for (char c : pattern.toCharArray()) {
      regex.append(c == '*' ? ".*" : c == '?' ? "." : Pattern.quote(String.valueOf(c)));
    }
    return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(value).matches();
  }

  // ---- selectables

  /** Splits a selectable on the dots that are outside brackets. */
  static List<String> steps(String selectable) {
    List<String> steps = new ArrayList<>();
    int depth = 0, start = 0;
    for (int i = 0; i < selectable.length(); i++) {
      char c = selectable.charAt(i);
      if (c == '[') depth++;
      else if (c == ']') depth--;
      else if (c == '.' && depth == 0) {
        steps.add(selectable.substring(start, i));
        start = i + 1;
      }
    }
    steps.add(selectable.substring(start));
    return steps;
  }

  /**
   * The values of a selectable on one item, in order. A field or attribute gives one value per
   * object reached (empty when unset); navigation steps give the objects they reach, possibly
   * none.
   */
  public List<String> select(Item item, String selectable, Context context) {
    List<String> values = new ArrayList<>();
    walk(item, steps(selectable), 0, context, values);
    return values;
  }

  private void walk(Item item, List<String> steps, int index, Context context, List<String> values) {
    String step = steps.get(index);
    String name = step.contains("[") ? step.substring(0, step.indexOf('[')) : step;
    String arg = step.contains("[") ? step.substring(step.indexOf('[') + 1, step.lastIndexOf(']')) : null;
    boolean last = index == steps.size() - 1;
    List<Item> next = new ArrayList<>();
    switch (name) {
      case "from":
      case "to":
        if (item.kind.equals("bus")) {
          for (Item rel : name.equals("from") ? item.outgoing : item.incoming) {
            if (arg == null || isKindOf(rel.type(), arg)) next.add(rel);
          }
        } else if (item.kind.equals("rel")) {
          Item end = name.equals("from") ? item.from : item.to;
          if (arg == null || isKindOf(end.type(), arg)) next.add(end);
        }
        break;
      case "owner":
        if (item.owner != null) next.add(item.owner);
        break;
      case "element":
        if (index + 1 < steps.size() && steps.get(index + 1).equals("order")) {
          for (int i = 0; i < item.elements.size(); i++) values.add(String.valueOf(i));
          return;
        }
        next.addAll(item.elements);
        break;
      case "paths":
        for (Item path : item.paths) {
          if (arg == null || isKindOf(path.type(), arg)) next.add(path);
        }
        break;
      case "path":
        next.add(item);
        break;
      case "type":
        if (!last && steps.get(index + 1).startsWith("kindof[")) {
          String kind = steps.get(index + 1);
          values.add(isKindOf(item.type(), kind.substring(7, kind.length() - 1)) ? "TRUE" : "FALSE");
          return;
        }
        values.add(item.type());
        return;
      case "ownermember":
        values.add(item.owner != null && context.setContains(arg, item.owner) ? "TRUE" : "FALSE");
        return;
      default:
        String value = item.fields.get(arg == null ? name : "attribute[" + arg + "]");
        values.add(value == null ? "" : value);
        return;
    }
    if (!last) {
      for (Item n : next) walk(n, steps, index + 1, context, values);
    }
  }

  // ---- where clauses

  /** Evaluates a where clause on an item; an empty clause is true. */
  public boolean where(Item item, String clause, Context context) throws MatrixException {
    if (clause == null || clause.trim().isEmpty()) {
      return true;
    }
    return new WhereParser(clause, item, context).parse();
  }

  private class WhereParser {
    private final String _s;
    private final Item _item;
    private final Context _context;
    private int _pos;

    WhereParser(String s, Item item, Context context) {
      _s = s;
      _item = item;
      _context = context;
    }

    boolean parse() throws MatrixException {
      boolean result = or();
      skip();
      if (_pos < _s.length()) throw new MatrixException("Unexpected text in where clause: " + _s.substring(_pos));
      return result;
    }

    private void skip() {
      while (_pos < _s.length() && Character.isWhitespace(_s.charAt(_pos))) _pos++;
    }

    private boolean keyword(String word) {
      skip();
      if (_s.regionMatches(true, _pos, word, 0, word.length())) {
        int end = _pos + word.length();
        if (end >= _s.length() || !Character.isLetterOrDigit(_s.charAt(end))) {
          _pos = end;
          return true;
        }
      }
      return false;
    }

    private boolean or() throws MatrixException {
      boolean result = and();
      while (keyword("OR")) result |= and();
      return result;
    }

    private boolean and() throws MatrixException {
      boolean result = factor();
      while (keyword("AND")) result &= factor();
      return result;
    }

    private boolean symbol(String symbol) {
      skip();
      if (_s.startsWith(symbol, _pos)) {
        _pos += symbol.length();
        return true;
      }
      return false;
    }

    private boolean factor() throws MatrixException {
      if (symbol("(")) {
        boolean result = or();
        if (!symbol(")")) throw new MatrixException("Missing ) in where clause: " + _s);
        return result;
      }
      String selectable = selectable();
      List<String> values = select(_item, selectable, _context);
      if (values.isEmpty()) values = Arrays.asList("");
      if (keyword("matchlist")) {
        String list = value();
        String separator = value();
        Set<String> accepted = new LinkedHashSet<>();
        for (String v : list.split(Pattern.quote(separator))) accepted.add(v.toLowerCase());
        for (String v : values) if (accepted.contains(v.toLowerCase())) return true;
        return false;
      }
      String op = null;
      for (String candidate : new String[] {"==", "!=", "~~"}) {
        if (symbol(candidate)) {
          op = candidate;
          break;
        }
      }
      if (op == null) throw new MatrixException("Expected an operator after " + selectable + " in where clause: " + _s);
      String expected = value();
      boolean any = false;
      for (String v : values) {
        any |= op.equals("~~") ? wildcard(v, expected) : v.equalsIgnoreCase(expected);
      }
      return op.equals("!=") ? !any : any;
    }

    private String selectable() throws MatrixException {
      skip();
      int start = _pos, depth = 0;
      while (_pos < _s.length()) {
        char c = _s.charAt(_pos);
        if (c == '[') depth++;
        else if (c == ']') depth--;
        else if (depth == 0 && (Character.isWhitespace(c) || "=!~()".indexOf(c) >= 0)) break;
        _pos++;
      }
      if (start == _pos) throw new MatrixException("Expected a selectable in where clause: " + _s);
      return _s.substring(start, _pos);
    }

    private String value() throws MatrixException {
      skip();
      if (_pos < _s.length() && (_s.charAt(_pos) == '\'' || _s.charAt(_pos) == '"')) {
        char quote = _s.charAt(_pos);
        int end = _s.indexOf(quote, _pos + 1);
        if (end < 0) throw new MatrixException("Unclosed quote in where clause: " + _s);
        String value = _s.substring(_pos + 1, end);
        _pos = end + 1;
        return value;
      }
      int start = _pos;
      while (_pos < _s.length() && !Character.isWhitespace(_s.charAt(_pos)) && _s.charAt(_pos) != ')') _pos++;
      return _s.substring(start, _pos);
    }
  }
}
