/*
 * Looks up candidate resource links by running a pointing-to-pointed navigation over stored
 * connection ids and keeping only the results filed under role 247. from must be called before
 * run, because run passes whatever ids from last stored to the navigator. run returns an empty
 * list instead of null when that role has no entry.
 */
package com.lanvebex.completionServices.queriesM1;

import com.lanvebex.completionServices.queries.CandidateResourceLinkPointingToPointed;
import com.lanvebex.completionServices.queries.QueryException;
import com.lanvebex.i3dx.completion.api.SRData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import matrix.db.Context;

class M1CandidateResourceLinkPointingToPointed implements CandidateResourceLinkPointingToPointed {
    private int _roleCandidateResourceLink;
    private Collection<String> _connectionPhysicalids;
    private Context _m1context;
    private String _vaultPatternForSearch;

    M1CandidateResourceLinkPointingToPointed(Context ctx, boolean engineContext, String vaultPattern)  {
        _m1context = ctx;
        _roleCandidateResourceLink=247;
        _vaultPatternForSearch = vaultPattern;
    }

    @Override
    public CandidateResourceLinkPointingToPointed from(Collection<String> connectionPhysicalids) {
        _connectionPhysicalids = connectionPhysicalids;
        return this;
    }
    @Override
    public List<SRData> run(boolean lookForInstances[]) throws QueryException {        
        // A new navigator is built on every call, so run can be repeated after another from
        // without earlier results carrying over.
        M1NavigateSRPointingToPointed navigateSRPointingToPointed = new M1NavigateSRPointingToPointed(_m1context,_vaultPatternForSearch,false);
        navigateSRPointingToPointed.setInput(_connectionPhysicalids);
        // The navigator's result is indexed by role number, and a role with no results has no
        // entry, so get returns null; the next line replaces that null with a fresh empty list.
        List<SRData> data = navigateSRPointingToPointed.run().get(_roleCandidateResourceLink);
        if (data == null) data = new ArrayList<>();
        return data;
    }
}
