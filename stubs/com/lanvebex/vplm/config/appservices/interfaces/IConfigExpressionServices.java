// Stand-in for the platform's configuration services: tells the kind of a compiled form (the
// form is documented in ConfigServicesToolbox).
package com.lanvebex.vplm.config.appservices.interfaces;

public interface IConfigExpressionServices {

  enum CfgExpressionView { CFG_EXPRVIEW_SOURCE, CFG_EXPRVIEW_CURRENT, CFG_EXPRVIEW_PROJECTED }

  enum CfgBinaryTypeAndObj { CFG_BIN_UNKNOWN, CFG_BIN_FILTER, CFG_BIN_EFFECTIVITY }

  CfgBinaryTypeAndObj identifyBinary(String compiledForm);
}
