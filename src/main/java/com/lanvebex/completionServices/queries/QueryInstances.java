package com.lanvebex.completionServices.queries;

import java.util.Collection;
import java.util.Set;

public interface QueryInstances {

    /**
     * @param ids logical ids
     */
    QueryInstances from(Collection<String> ids);

    /**
     * @return a set of physical ids
     */
    Set<String> run() throws QueryException;
}
