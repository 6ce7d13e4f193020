/*
 * Creates an empty FiltersData, which has no roots until setFilter adds one.
 */
package com.lanvebex.i3dx.completion.factory;

import com.lanvebex.i3dx.completion.api.FiltersData;

public class FiltersDataFactory {

  public static FiltersData createFiltersData() {
    return new FiltersData();
  }
}
