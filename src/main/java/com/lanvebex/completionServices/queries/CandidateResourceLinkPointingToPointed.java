package com.lanvebex.completionServices.queries;

import com.lanvebex.i3dx.completion.api.SRData;

import java.util.Collection;
import java.util.List;

public interface CandidateResourceLinkPointingToPointed {

    /**
     * Returns a query builder so that a call to run can follow; the ids are the starting objects
     * of the traversal.
     */
    CandidateResourceLinkPointingToPointed from(Collection<String> ids);

    /**
     * An empty result list means no link was found.
     */
    List<SRData> run(boolean lookForInstances[]) throws QueryException;

}
