// Stand-in for the PLM database server's client API (matrix.db.BusinessObjectWithSelectList).
package matrix.db;

import java.util.ArrayList;

public class BusinessObjectWithSelectList extends ArrayList<BusinessObjectWithSelect> {

  private static final long serialVersionUID = 1L;
}
