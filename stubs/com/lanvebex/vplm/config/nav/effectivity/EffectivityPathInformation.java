// Stand-in for the platform's configuration navigation: the outcomes of an intersection.
package com.lanvebex.vplm.config.nav.effectivity;

public class EffectivityPathInformation {

  public enum CfgEffectivityIntersectionCalculusResult { Succeeded, Failed }

  public enum CfgEffectivityValidity { Valid, Invalid }
}
