// Stand-in for the platform's configuration services: whether an effectivity intersects a filter
// (the rule is in ConfigServicesToolbox).
package com.lanvebex.vplm.config.appservices.interfaces;

public interface IConfigExpressionAnalysisServices {

  boolean isIntersect(String filter, String effectivity, IConfigExpressionServices.CfgExpressionView filterView,
      IConfigExpressionServices.CfgExpressionView effectivityView) throws Exception;
}
