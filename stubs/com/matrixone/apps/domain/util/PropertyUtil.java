// Stand-in for the PLM server's schema property lookup (PropertyUtil): maps a symbolic schema name
// such as "relationship_ModelTemplate" to the administrative name, the text after the first '_'.
package com.matrixone.apps.domain.util;

public class PropertyUtil {

  public static String getSchemaProperty(String symbolicName) {
    int underscore = symbolicName.indexOf('_');
    return underscore < 0 ? symbolicName : symbolicName.substring(underscore + 1);
  }
}
