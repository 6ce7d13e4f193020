// Stand-in for the platform's configuration navigation factory.
package com.lanvebex.vplm.config.nav.factory;

import com.lanvebex.vplm.config.nav.interfaces.services.IConfigEffectivitiesIntersectionsServices;

public class ConfigurationNavFactory {

  public IConfigEffectivitiesIntersectionsServices getConfigEffectivitiesIntersectionsServices() {
    return new IConfigEffectivitiesIntersectionsServices();
  }
}
