/*
 * Navigates from connection physicalids to pointed objects and keeps only the hits under role 248
 * for Source or 249 otherwise. It returns an empty list when that role has no hits.
 */
package com.lanvebex.completionServices.queriesM1;

import com.lanvebex.completionServices.queries.QueryException;
import com.lanvebex.completionServices.queries.QueryFactory;
import com.lanvebex.completionServices.queries.TimeConstraintPointingToPointed;
import com.lanvebex.i3dx.completion.api.SRData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import matrix.db.Context;

class M1TimeConstraintPointingToPointed implements TimeConstraintPointingToPointed {
    
    private int _role;
    private Collection<String> _connectionPhysicalids;
    private Context _m1context;
    private String _vaultPatternForSearch;

    M1TimeConstraintPointingToPointed(Context m1context, QueryFactory.ImplementLinkRole role, boolean privateMode, String vault){
        this._m1context = m1context;
        this._role = (role == QueryFactory.ImplementLinkRole.Source) ? 248 : 249;
        this._vaultPatternForSearch = vault;
    }

    @Override
    public TimeConstraintPointingToPointed from(Collection<String> connectionPhysicalids) {
        // The collection is stored until run(), so this call must come first.
        this._connectionPhysicalids = connectionPhysicalids;
        return this;
    }

    @Override
    public List<SRData> run() throws QueryException {

        // A new navigator is built on every run(), so it reads the input given to from() at that
        // moment.
        M1NavigateSRPointingToPointed sr = new M1NavigateSRPointingToPointed(_m1context, _vaultPatternForSearch, false);
        sr.setInput(_connectionPhysicalids);

        Map<Integer, List<SRData>> result = sr.run();

        // The role key may be absent from the map, which gives null.
        List<SRData> relevantResults = result.get(_role);

        if(relevantResults == null)
            return new ArrayList<SRData>();

        return relevantResults;

    }

}
