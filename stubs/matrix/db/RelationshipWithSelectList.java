// Stand-in for the PLM database server's client API (matrix.db.RelationshipWithSelectList).
package matrix.db;

import java.util.ArrayList;

public class RelationshipWithSelectList extends ArrayList<RelationshipWithSelect> {

  private static final long serialVersionUID = 1L;
}
