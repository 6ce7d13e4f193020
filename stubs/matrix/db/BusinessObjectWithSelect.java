// Stand-in for the PLM database server's client API (matrix.db.BusinessObjectWithSelect): the
// values of the selectables asked for on one business object.
package matrix.db;

import java.util.HashMap;
import java.util.Map;

import matrix.util.StringList;

public class BusinessObjectWithSelect {

  final Map<String, StringList> _values = new HashMap<>();

  BusinessObjectWithSelect(Database database, Database.Item item, Iterable<String> selectables, Context context) {
    for (String selectable : selectables) {
      StringList values = new StringList();
      values.addAll(database.select(item, selectable, context));
      _values.put(selectable, values);
    }
  }

  /** The first value of a selectable asked for, "" when it has none, null when not asked for. */
  public String getSelectData(String selectable) {
    StringList values = _values.get(selectable);
    return values == null ? null : values.isEmpty() ? "" : values.get(0);
  }

  /** All values of a selectable asked for, null when not asked for. */
  public StringList getSelectDataList(String selectable) {
    return _values.get(selectable);
  }
}
