/*
 * Query chained as from(ids).run(), returning a set of strings rather than SRData.
 */
package com.lanvebex.completionServices.queries;

import java.util.Collection;
import java.util.Set;

public interface GetPort {

    GetPort from(Collection<String> ids);

    Set<String> run() throws QueryException;

}
