/*
 * Runs a pointed-to-pointing navigation over given instances, limited to role 203 and owner type
 * DELAsmProcessCanUseCnx. from feeds the instances to the navigator and run returns the
 * navigator's list as it is.
 */
package com.lanvebex.completionServices.queriesM1;

import com.lanvebex.completionServices.queries.CapableResourceLinkPointedToPointing;
import com.lanvebex.completionServices.queries.QueryException;
import com.lanvebex.i3dx.completion.api.SRData;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import matrix.db.Context;

class M1CapableResourceLinkPointedToPointing implements CapableResourceLinkPointedToPointing {     
    private M1NavigateSRPointedToPointing _navigator;        
    
    M1CapableResourceLinkPointedToPointing(Context ctx, String vaultPattern) {
        // The navigator, its role and its owner-type filter are fixed for the object's lifetime;
        // only the input changes between runs.
        _navigator = new M1NavigateSRPointedToPointing(ctx,4,vaultPattern);
        _navigator.setRole(203);
        _navigator.setOwnerType(Arrays.asList("DELAsmProcessCanUseCnx"));        
    }
    
    @Override
    public CapableResourceLinkPointedToPointing from(Collection<String> instances) {        
        _navigator.setInput(instances);
        return this;
    }

    @Override    
    public List<SRData> run() throws QueryException {
        return _navigator.run() ;
    }
}
