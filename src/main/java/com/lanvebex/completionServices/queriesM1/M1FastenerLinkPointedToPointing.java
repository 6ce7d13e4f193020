/*
 * Runs a pointed-to-pointing navigation over given instances, limited to the single role id tied
 * to one fastener role chosen at construction. A static table maps five fastener role names to
 * role ids. The constructor looks up the chosen role there and configures the navigator, from
 * stores the instance ids, and run hands them to the navigator only when there is at least one.
 */
package com.lanvebex.completionServices.queriesM1;

import com.lanvebex.completionServices.queries.FastenerLinkPointedToPointing;
import com.lanvebex.completionServices.queries.QueryException;
import com.lanvebex.completionServices.queries.QueryFactory;
import com.lanvebex.i3dx.completion.api.SRData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import matrix.db.Context;

public class M1FastenerLinkPointedToPointing implements FastenerLinkPointedToPointing {
    private M1NavigateSRPointedToPointing _navigator;
    private Collection<String> _instancePhysicalids = null;
   
    // role id attached to each fastener role
    private final static Map<String,Integer> _fastenerRoles = new HashMap<>();
    static {
    	// The keys are each role's toString value, which is also what the constructor looks up.
    	_fastenerRoles.put(QueryFactory.FastenerRoles.FST_Realization.toString(),236);
    	_fastenerRoles.put(QueryFactory.FastenerRoles.ASD_LinkedZone.toString(),33);
    	_fastenerRoles.put(QueryFactory.FastenerRoles.MCX_ImpactedOut.toString(),166);
    	_fastenerRoles.put(QueryFactory.FastenerRoles.Input.toString(),3);
    	_fastenerRoles.put(QueryFactory.FastenerRoles.Context.toString(),2);
    }
   
    
    M1FastenerLinkPointedToPointing(Context ctx, QueryFactory.FastenerRoles role, String vaultPattern) {
        _navigator = new M1NavigateSRPointedToPointing(ctx,4
        		,vaultPattern); 
           // The chosen role becomes a one-element array, so the navigator is limited to exactly
           // that role id.
           int[] attachedRoles = {_fastenerRoles.get(role.toString())};
           _navigator.setRoles(attachedRoles);
    }

    @Override
    public FastenerLinkPointedToPointing from(Collection<String> instances) {        
        _instancePhysicalids = instances;
        return this;
    }

    @Override
    public List<SRData> run() throws QueryException {
     	// With null or empty input a fresh empty list comes back and the navigator is never called
     	// or given input.
     	if ((_instancePhysicalids == null) || (_instancePhysicalids.isEmpty())) return new ArrayList<SRData>(); 
        
        _navigator.setInput(_instancePhysicalids);
        return _navigator.run();
    }

}
