/*
 * Collects the links found for a set of instances by one pointing-to-pointed navigation and groups
 * them under five fastener roles. The navigator returns lists indexed by role number. run copies
 * the lists for the five role ids held in the int fields into a map keyed by FastenerRoles, and
 * results for every other role are dropped. The returned map always holds all five keys, each with
 * a list, so callers need no null checks.
 */
package com.lanvebex.completionServices.queriesM1;

import com.lanvebex.completionServices.queries.FastenerLinkPointingToPointed;
import com.lanvebex.completionServices.queries.QueryException;
import com.lanvebex.completionServices.queries.QueryFactory;
import com.lanvebex.i3dx.completion.api.SRData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import matrix.db.Context;

public class M1FastenerLinkPointingToPointed implements FastenerLinkPointingToPointed {
 
    private Context _ctx;
    private Collection<String> _instancePhysicalids;
    private String _vaultPatternForSearch;

    /**
     * These ids are the same ones M1FastenerLinkPointedToPointing maps the same five roles to.
     */
    final int Fst_Realization = 236;
    final int Asd_LinkedZone = 33;
    final int MCX_ImpactedOut = 166;
    final int Input = 3;
    /**
     * In run, the simple name Context means this int field and not the Context type, because Java
     * takes the variable when a name is used as an expression.
     */
    final int Context = 2;

    M1FastenerLinkPointingToPointed(Context ctx, boolean engineContext, String vaultPattern){
        _ctx =ctx;
        _vaultPatternForSearch = vaultPattern;
    }


    @Override
    public FastenerLinkPointingToPointed from(Collection<String> physicalIds) {
        _instancePhysicalids = physicalIds;
        return this;
    }

    @Override
    public Map<QueryFactory.FastenerRoles,List<SRData>> run() throws QueryException {
        Map<QueryFactory.FastenerRoles,List<SRData>> result = new HashMap<QueryFactory.FastenerRoles,List<SRData>>();

        // Null or empty input skips the query and still returns all five roles, each with its own
        // empty list.
        if ((_instancePhysicalids == null) || (_instancePhysicalids.isEmpty())) {
            result.put(QueryFactory.FastenerRoles.FST_Realization,new ArrayList<>());
            result.put(QueryFactory.FastenerRoles.ASD_LinkedZone,new ArrayList<>());
            result.put(QueryFactory.FastenerRoles.MCX_ImpactedOut,new ArrayList<>());
            result.put(QueryFactory.FastenerRoles.Input,new ArrayList<>());
            result.put(QueryFactory.FastenerRoles.Context,new ArrayList<>());
            return result;
        }

        // A new navigator is made on each call from the context and vault pattern kept at
        // construction.
        M1NavigateSRPointingToPointed pointing2instances = new M1NavigateSRPointingToPointed(_ctx,_vaultPatternForSearch,false);
        pointing2instances.setInput(_instancePhysicalids);

        Map<Integer,List<SRData>> temp = pointing2instances.run();

        // A role missing from the navigator's result gets a fresh empty list. Example: if temp
        // holds only 236 and 3, FST_Realization and Input receive those lists and the other three
        // roles get empty ones.
        if (temp.containsKey(Fst_Realization))
            result.put(QueryFactory.FastenerRoles.FST_Realization, temp.get(Fst_Realization));
        else
            result.put(QueryFactory.FastenerRoles.FST_Realization, new ArrayList<>());

        if (temp.containsKey(Asd_LinkedZone))
            result.put(QueryFactory.FastenerRoles.ASD_LinkedZone, temp.get(Asd_LinkedZone));
        else
            result.put(QueryFactory.FastenerRoles.ASD_LinkedZone, new ArrayList<>());

        if (temp.containsKey(MCX_ImpactedOut))
            result.put(QueryFactory.FastenerRoles.MCX_ImpactedOut, temp.get(MCX_ImpactedOut));
        else
            result.put(QueryFactory.FastenerRoles.MCX_ImpactedOut, new ArrayList<>());

        if (temp.containsKey(Input))
            result.put(QueryFactory.FastenerRoles.Input, temp.get(Input));
        else
            result.put(QueryFactory.FastenerRoles.Input, new ArrayList<>());

        if (temp.containsKey(Context))
            result.put(QueryFactory.FastenerRoles.Context, temp.get(Context));
        else
            result.put(QueryFactory.FastenerRoles.Context, new ArrayList<>());


        return result;
    }
}
