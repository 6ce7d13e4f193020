// Stand-in for the platform's type dictionary: the vaults that hold objects of a type (or of a
// type derived from it) in the database stand-in.
package com.lanvebex.iPLMDictionaryPublicItf;

import java.util.ArrayList;
import java.util.List;

import matrix.db.Context;
import matrix.db.Database;

public class IPLMDictionaryPublicItf {

  public IPLMDictionaryPublicClassItf getClass(Context context, String typeName) {
    return new IPLMDictionaryPublicClassItf(typeName);
  }

  /** Adds to found the vaults holding objects of the class, each once. */
  public void retrieveVaults(Context context, IPLMDictionaryPublicClassItf dictionaryClass, Object unused, List<String> found, ArrayList<String> out) {
    Database db = context.getDatabase();
    for (Database.Item item : db.items("bus")) {
      if (db.isKindOf(item.type(), dictionaryClass.typeName) && !found.contains(item.get("vault"))) {
        found.add(item.get("vault"));
      }
    }
  }
}
