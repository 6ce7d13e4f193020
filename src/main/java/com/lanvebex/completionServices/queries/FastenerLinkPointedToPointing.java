/*
 * Query chained as from(ids).run(), turning a collection of ids into a list of SRData, else
 * QueryException.
 */
package com.lanvebex.completionServices.queries;

import com.lanvebex.i3dx.completion.api.SRData;

import java.util.Collection;
import java.util.List;

public interface FastenerLinkPointedToPointing {

    FastenerLinkPointedToPointing from(Collection<String> ids);

    List<SRData> run() throws QueryException;

}
