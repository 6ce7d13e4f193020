// Stand-in for the PLM database server's client API (matrix.db.RelationshipQueryIterator).
package matrix.db;

import java.util.Iterator;
import java.util.List;

public class RelationshipQueryIterator {

  private final List<RelationshipWithSelect> _found;

  RelationshipQueryIterator(List<RelationshipWithSelect> found) {
    _found = found;
  }

  public Iterator<RelationshipWithSelect> iterator() {
    return _found.iterator();
  }

  public void close() {
  }
}
