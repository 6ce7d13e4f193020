// Stand-in for the PLM database server's client API (matrix.db.RelationshipWithSelect): the
// values of the selectables asked for on one relationship, with its level and target object when
// it comes from an expansion.
package matrix.db;

public class RelationshipWithSelect extends BusinessObjectWithSelect {

  private final int _level;
  private final BusinessObjectWithSelect _target;

  RelationshipWithSelect(Database database, Database.Item rel, Iterable<String> selectables, Context context, int level, BusinessObjectWithSelect target) {
    super(database, rel, selectables, context);
    _level = level;
    _target = target;
  }

  public int getLevel() {
    return _level;
  }

  public BusinessObjectWithSelect getTarget() {
    return _target;
  }
}
