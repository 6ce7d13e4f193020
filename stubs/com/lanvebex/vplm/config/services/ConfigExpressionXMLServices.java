// Stand-in for the platform's configuration services: the schema path that the expression
// services take, unused by the stand-in's plain compiled form.
package com.lanvebex.vplm.config.services;

import matrix.db.Context;

public class ConfigExpressionXMLServices {

  public static String getXSDPath(Context context) {
    return "";
  }
}
