// Stand-in for the PLM database server's client API (matrix.db.BusinessObjectWithSelectItr):
// next() moves to the following object and tells whether there was one; obj() gives it.
package matrix.db;

import java.util.Iterator;

public class BusinessObjectWithSelectItr {

  private final Iterator<BusinessObjectWithSelect> _iterator;
  private BusinessObjectWithSelect _current;

  public BusinessObjectWithSelectItr(BusinessObjectWithSelectList list) {
    _iterator = list.iterator();
  }

  public boolean next() {
    _current = _iterator.hasNext() ? _iterator.next() : null;
    return _current != null;
  }

  public BusinessObjectWithSelect obj() {
    return _current;
  }
}
