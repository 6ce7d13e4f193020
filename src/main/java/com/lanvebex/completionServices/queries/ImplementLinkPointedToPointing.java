/*
 * Query built by from(ids) and setOwnerType(types), both returning this query type so they chain,
 * then run() gives a list of SRData.
 */
package com.lanvebex.completionServices.queries;

import com.lanvebex.i3dx.completion.api.SRData;

import java.util.Collection;
import java.util.List;

public interface ImplementLinkPointedToPointing {

    ImplementLinkPointedToPointing from(Collection<String> ids);

    ImplementLinkPointedToPointing setOwnerType(List<String> types);

    List<SRData> run() throws QueryException;
}
