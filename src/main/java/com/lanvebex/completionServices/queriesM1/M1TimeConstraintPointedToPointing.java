/*
 * Thin adapter over one M1NavigateSRPointedToPointing. The constructor fixes its role to 248 for
 * Source and 249 otherwise, from() sets its input, and run() returns its hits unchanged.
 */
package com.lanvebex.completionServices.queriesM1;

import com.lanvebex.completionServices.queries.QueryException;
import com.lanvebex.completionServices.queries.QueryFactory;
import com.lanvebex.completionServices.queries.TimeConstraintPointedToPointing;
import com.lanvebex.i3dx.completion.api.SRData;

import java.util.Collection;
import java.util.List;

import matrix.db.Context;

class M1TimeConstraintPointedToPointing implements TimeConstraintPointedToPointing {

    private M1NavigateSRPointedToPointing _navigator;
    
    M1TimeConstraintPointedToPointing(Context m1context, QueryFactory.ImplementLinkRole role, String vault){
        
        this._navigator = new M1NavigateSRPointedToPointing(m1context, 4, vault);

        // The role is fixed per instance, so a different role needs a new instance.
        _navigator.setRole((role == QueryFactory.ImplementLinkRole.Source) ? 248 : 249);
    }

    @Override
    public TimeConstraintPointedToPointing from(Collection<String> connectionPhysicalIds) {
        this._navigator.setInput(connectionPhysicalIds);
        return this;
    }

    @Override
    public List<SRData> run() throws QueryException {
        // Results come back exactly as the navigator returns them, with no null replacement.
        return _navigator.run();
    }

}
