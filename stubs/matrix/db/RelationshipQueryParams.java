// Stand-in for the PLM database server's client API (matrix.db.RelationshipQueryParams): reads
// the selectables of relationships given by id; unknown ids are skipped.
package matrix.db;

import java.util.ArrayList;
import java.util.List;

import matrix.util.StringList;

public class RelationshipQueryParams {

  private StringList _ids = new StringList();
  private StringList _selects = new StringList();

  public static RelationshipQueryParams getParams() {
    return new RelationshipQueryParams();
  }

  public RelationshipQueryParams setIds(StringList ids) {
    _ids = ids;
    return this;
  }

  public RelationshipQueryParams setSelectStatements(StringList selects) {
    _selects = selects;
    return this;
  }

  public RelationshipQueryIterator exec(Context context) {
    Database db = context._database;
    List<RelationshipWithSelect> found = new ArrayList<>();
    for (String id : _ids) {
      Database.Item rel = db.get(id);
      if (rel != null && rel.kind.equals("rel")) {
        found.add(new RelationshipWithSelect(db, rel, _selects, context, 0, null));
      }
    }
    return new RelationshipQueryIterator(found);
  }
}
