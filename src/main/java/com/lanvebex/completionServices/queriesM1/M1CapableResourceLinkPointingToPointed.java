/*
 * Looks up capable resource links by running a pointing-to-pointed navigation over stored
 * connection ids and keeping only the results filed under role 204. from must be called before
 * run, and run returns an empty list, not null, when that role has no entry.
 */
package com.lanvebex.completionServices.queriesM1;

import com.lanvebex.completionServices.queries.CapableResourceLinkPointingToPointed;
import com.lanvebex.completionServices.queries.QueryException;
import com.lanvebex.i3dx.completion.api.SRData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import matrix.db.Context;

class M1CapableResourceLinkPointingToPointed implements CapableResourceLinkPointingToPointed {
    private int _roleCapableResourceLink;
    private Collection<String> _connectionPhysicalids;
    private Context _m1context;
    private String _vaultPatternForSearch;

    M1CapableResourceLinkPointingToPointed(Context ctx, boolean engineContext, String vaultPattern)  {
        _m1context = ctx;
        _roleCapableResourceLink=204;
        _vaultPatternForSearch = vaultPattern;
    }

    @Override
    public CapableResourceLinkPointingToPointed from(Collection<String> connectionPhysicalids) {
        _connectionPhysicalids = connectionPhysicalids;
        return this;
    }
    @Override
    public List<SRData> run() throws QueryException {        
        // A new navigator is built on every call from the context and vault pattern kept at
        // construction, so runs do not share navigator state.
        M1NavigateSRPointingToPointed navigateSRPointingToPointed = new M1NavigateSRPointingToPointed(_m1context,_vaultPatternForSearch,false);
        navigateSRPointingToPointed.setInput(_connectionPhysicalids);
        // Only role 204 is kept from the role-indexed result; if it is missing, get returns null
        // and the next line swaps in an empty list.
        List<SRData> data = navigateSRPointingToPointed.run().get(_roleCapableResourceLink);
        if (data == null) data = new ArrayList<>();
        return data;
    }
}
