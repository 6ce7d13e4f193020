/*
 * Query chained as from(ids).run() whose result groups lists of SRData under
 * QueryFactory.FastenerRoles keys instead of one flat list.
 */
package com.lanvebex.completionServices.queries;

import com.lanvebex.i3dx.completion.api.SRData;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface FastenerLinkPointingToPointed {

    FastenerLinkPointingToPointed from(Collection<String> ids);

    Map<QueryFactory.FastenerRoles, List<SRData>> run() throws QueryException;

}
