// Stand-in for the PLM database server's client API (matrix.db.Query): finds the business
// objects of the given vaults (comma-separated, default all) that satisfy a where clause.
package matrix.db;

import java.util.ArrayList;
import java.util.List;

import matrix.util.MatrixException;
import matrix.util.StringList;

public class Query {

  private String _vaultPattern = "*";
  private String _where = "";

  public void setVaultPattern(String vaultPattern) {
    _vaultPattern = vaultPattern;
  }

  public void setWhereExpression(String where) {
    _where = where;
  }

  public QueryIterator getIterator(Context context, StringList selectables, short pageSize) throws MatrixException {
    Database db = context._database;
    List<BusinessObjectWithSelect> found = new ArrayList<>();
    for (Database.Item item : db.items("bus")) {
      if (Database.inVaults(item, _vaultPattern) && db.where(item, _where, context)) {
        found.add(new BusinessObjectWithSelect(db, item, selectables, context));
      }
    }
    return new QueryIterator(found);
  }
}
