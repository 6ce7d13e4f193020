// Stand-in for the PLM database server's client API (matrix.db.BusinessObject): a business
// object by physical id, its expansion and the bulk read of selectables.
package matrix.db;

import com.lanvebex.vplm.config.appservices.interfaces.ConfigServicesToolbox;

import java.util.ArrayList;
import java.util.List;

import matrix.util.MatrixException;
import matrix.util.StringList;

public class BusinessObject {

  private final String _pid;

  public BusinessObject(String pid) {
    _pid = pid;
  }

  public boolean exists(Context context) {
    Database.Item item = context._database.get(_pid);
    return item != null && item.kind.equals("bus");
  }

  /**
   * Walks depth first from this object over the relationships of relPattern whose other end is of
   * typePattern (with derived types unless told otherwise), to the given depth. An object already
   * on the current path or a fixed point is not expanded further; with named filters, an instance
   * whose effectivity does not intersect a filter's compiled form is not followed.
   */
  public ExpansionIterator getExpansionIterator(Context context, ExpandParams params) throws MatrixException {
    Database db = context._database;
    Database.Item root = db.get(_pid);
    if (root == null) {
      throw new MatrixException("Business object " + _pid + " does not exist");
    }
    List<String> compiledForms = new ArrayList<>();
    for (String name : params._filters) {
      String compiledForm = context.getFilter(name);
      if (compiledForm == null) {
        throw new MatrixException("Configuration filter '" + name + "' does not exist");
      }
      if (!compiledForm.isEmpty()) compiledForms.add(compiledForm);
    }
    List<RelationshipWithSelect> rows = new ArrayList<>();
    List<Database.Item> path = new ArrayList<>();
    path.add(root);
    expand(context, params, compiledForms, path, 1, rows);
    return new ExpansionIterator(rows);
  }

  private static void expand(Context context, ExpandParams params, List<String> compiledForms, List<Database.Item> path, int level, List<RelationshipWithSelect> rows) {
    Database db = context._database;
    Database.Item from = path.get(path.size() - 1);
    List<Database.Item> rels = new ArrayList<>();
    if (params._getFrom) rels.addAll(from.outgoing);
    if (params._getTo) rels.addAll(from.incoming);
    for (Database.Item rel : rels) {
      Database.Item other = rel.from == from ? rel.to : rel.from;
      boolean typeMatches = params._derivedTypes ? db.isKindOf(other.type(), params._typePattern) : Database.matches(other.type(), params._typePattern);
      if (!db.isKindOf(rel.type(), params._relPattern) || !typeMatches || path.contains(other)) {
        continue;
      }
      boolean valid = true;
      for (String compiledForm : compiledForms) {
        valid &= ConfigServicesToolbox.isInstanceValid(rel.fields, compiledForm);
      }
      if (!valid) {
        continue;
      }
      BusinessObjectWithSelect target = new BusinessObjectWithSelect(db, other, params._busSelects, context);
      rows.add(new RelationshipWithSelect(db, rel, params._relSelects, context, level, target));
      if ((params._recurse == 0 || level < params._recurse) && !params._fixedPoints.contains(other.get("physicalid"))) {
        path.add(other);
        expand(context, params, compiledForms, path, level + 1, rows);
        path.remove(path.size() - 1);
      }
    }
  }

  /** The selectables of each known object among the ids, in their order; unknown ids are skipped. */
  public static BusinessObjectWithSelectList getSelectBusinessObjectData(Context context, String[] ids, StringList selects) {
    Database db = context._database;
    BusinessObjectWithSelectList list = new BusinessObjectWithSelectList();
    for (String id : ids) {
      Database.Item item = id == null ? null : db.get(id);
      if (item != null && item.kind.equals("bus")) {
        list.add(new BusinessObjectWithSelect(db, item, selects, context));
      }
    }
    return list;
  }
}
