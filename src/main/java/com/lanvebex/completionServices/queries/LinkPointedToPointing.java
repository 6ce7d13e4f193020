/*
 * Query built by from(ids) and setOwnerType(types), which chain since each returns this type, then
 * run() yields SRData.
 */
package com.lanvebex.completionServices.queries;

import com.lanvebex.i3dx.completion.api.SRData;

import java.util.Collection;
import java.util.List;

public interface LinkPointedToPointing {

    LinkPointedToPointing from(Collection<String> ids);

    LinkPointedToPointing setOwnerType(List<String> types);

    List<SRData> run() throws QueryException;

}
