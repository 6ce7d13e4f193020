// Stand-in for the PLM database server's client API (matrix.db.ExpansionIterator): the
// relationships an expansion went through, depth first, each with its level (1 for the first).
package matrix.db;

import java.util.Iterator;
import java.util.List;

import matrix.util.MatrixException;

public class ExpansionIterator {

  private final Iterator<RelationshipWithSelect> _iterator;

  ExpansionIterator(List<RelationshipWithSelect> rows) {
    _iterator = rows.iterator();
  }

  public boolean hasNext() throws MatrixException {
    return _iterator.hasNext();
  }

  public RelationshipWithSelect next() {
    return _iterator.next();
  }

  public void close() {
  }
}
