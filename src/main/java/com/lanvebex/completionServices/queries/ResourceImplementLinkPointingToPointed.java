package com.lanvebex.completionServices.queries;

import com.lanvebex.completion.service.CompletionServicesConstants;
import com.lanvebex.i3dx.completion.api.SRData;

import java.util.Collection;
import java.util.List;

public interface ResourceImplementLinkPointingToPointed {

    ResourceImplementLinkPointingToPointed from(Collection<String> ids);

    /**
     * Ids listed in toSkipIds are left out of the results; it is a list of lists of ids.
     */
    List<SRData> run(boolean[] ckw, CompletionServicesConstants.EntityType entityType, List<List<String>> toSkipIds) throws QueryException;

}
