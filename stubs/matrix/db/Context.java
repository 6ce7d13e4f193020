// Stand-in for the PLM database server's client API (matrix.db.Context): a session on the
// in-memory database (Database). Sets and named configuration filters live in the context; a
// frame context sees the same data and starts with its parent's sets and filters; abort() drops
// what was made since start().
package matrix.db;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import matrix.util.MatrixException;

public class Context {

  /** The session of a context, named by its id. */
  public static class Session {
    private final String _sessionId;

    Session(String sessionId) {
      _sessionId = sessionId;
    }

    public String getSessionId() {
      return _sessionId;
    }
  }

  final Database _database;
  private final String _user;
  private final Session _session;
  private Map<String, List<Database.Item>> _sets = new HashMap<>();
  private Map<String, String> _filters = new HashMap<>();
  private Map<String, List<Database.Item>> _savedSets;
  private Map<String, String> _savedFilters;

  /** Opens a session on the data file (its format is documented in Database). */
  public Context(String dataFile, String user) throws MatrixException {
    this(Database.load(dataFile), user);
  }

  Context(Database database, String user) {
    _database = database;
    _user = user;
    _session = new Session(matrix.util.UUID.getNewUUIDHEXString());
  }

  public Database getDatabase() {
    return _database;
  }

  public Context getFrameContext(String name) throws MatrixException {
    Context frame = new Context(_database, _user);
    frame._sets = copy(_sets);
    frame._filters = new HashMap<>(_filters);
    return frame;
  }

  private static Map<String, List<Database.Item>> copy(Map<String, List<Database.Item>> sets) {
    Map<String, List<Database.Item>> copy = new HashMap<>();
    sets.forEach((name, items) -> copy.put(name, new ArrayList<>(items)));
    return copy;
  }

  public void start(boolean update) throws MatrixException {
    _savedSets = copy(_sets);
    _savedFilters = new HashMap<>(_filters);
  }

  public void abort() throws MatrixException {
    if (_savedSets != null) {
      _sets = _savedSets;
      _filters = _savedFilters;
      _savedSets = null;
      _savedFilters = null;
    }
  }

  public void shutdown() throws MatrixException {
  }

  public String getUser() {
    return _user;
  }

  public Session getSession() {
    return _session;
  }

  List<Database.Item> set(String name) throws MatrixException {
    List<Database.Item> set = _sets.get(name);
    if (set == null) {
      throw new MatrixException("Set '" + name + "' does not exist");
    }
    return set;
  }

  void addSet(String name) {
    _sets.put(name, new ArrayList<>());
  }

  boolean setContains(String name, Database.Item item) {
    List<Database.Item> set = _sets.get(name);
    return set != null && set.contains(item);
  }

  /** The compiled form of a named configuration filter ("" when made without one), or null. */
  public String getFilter(String name) {
    return _filters.get(name);
  }

  void putFilter(String name, String compiledForm) {
    _filters.put(name, compiledForm);
  }

  void removeFilter(String name) {
    _filters.remove(name);
  }
}
