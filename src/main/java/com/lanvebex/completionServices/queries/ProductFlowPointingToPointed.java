/*
 * Query chained as from(ids).run() whose result is a map from a string key to a list of SRData
 * rather than one flat list.
 */
package com.lanvebex.completionServices.queries;

import com.lanvebex.i3dx.completion.api.SRData;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface ProductFlowPointingToPointed {

    ProductFlowPointingToPointed from(Collection<String> ids);

    Map<String, List<SRData>> run() throws QueryException;

}
