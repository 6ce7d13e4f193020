/*
 * Gives lookup of a navigation set by its connector name.
 */
package com.lanvebex.completion.api;

import com.lanvebex.i3dx.completion.api.NavigationSet;

public interface InputData {
  NavigationSet getNavigationSet(String connector);
}
