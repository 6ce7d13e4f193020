// Stand-in for the PLM database server's client API (matrix.db.QueryIterator): the objects a
// Query found, with their selected values.
package matrix.db;

import java.util.Iterator;
import java.util.List;

public class QueryIterator {

  private final Iterator<BusinessObjectWithSelect> _iterator;

  QueryIterator(List<BusinessObjectWithSelect> found) {
    _iterator = found.iterator();
  }

  public boolean hasNext() {
    return _iterator.hasNext();
  }

  public BusinessObjectWithSelect next() {
    return _iterator.next();
  }

  public void close() {
  }
}
