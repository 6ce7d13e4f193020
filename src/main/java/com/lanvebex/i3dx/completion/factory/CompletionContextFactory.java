/*
 * Builds a CompletionContext from the three values as given; the filters map must accept puts,
 * since getFilters adds an empty FiltersData for any modeler it lacks.
 */
package com.lanvebex.i3dx.completion.factory;

import com.lanvebex.i3dx.completion.api.CompletionContext;
import com.lanvebex.i3dx.completion.api.FiltersData;
import com.lanvebex.i3dx.completion.internal.ObjectData;

import java.util.Map;

import matrix.db.Context;

public class CompletionContextFactory {

  public static CompletionContext createCompletionContext(Context context, Map<String, FiltersData> filters, Map<String, ObjectData> objectDataMapFromMajorId) {
    return new CompletionContext(context, filters, objectDataMapFromMajorId);
  }
}
