package com.lanvebex.completionServices.queries;

import com.lanvebex.completion.service.CompletionServicesConstants;
import com.lanvebex.i3dx.completion.api.SRData;

import java.util.Collection;
import java.util.List;

public interface ResourceImplementLinkPointingToPointed {

    ResourceImplementLinkPointingToPointed from(Collection<String> ids);

    /**
     * The paths of the resources that are not yet resolved to an instance are added to
     * resourcesToResolve.
     */
    List<SRData> run(boolean[] deploymentRules, CompletionServicesConstants.EntityType entityType, List<List<String>> resourcesToResolve) throws QueryException;

}
