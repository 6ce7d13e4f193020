/*
 * Resolves the objects pointed to by data-requirement relations from given pointing ids, using a
 * pointing-to-pointed navigator built without the on-instance flag. The role id chosen at
 * construction selects which group of the navigator's result is returned.
 */
package com.lanvebex.completionServices.queriesM1;

import com.lanvebex.completionServices.queries.GetDataRequirementPointingToPointed;
import com.lanvebex.completionServices.queries.QueryException;
import com.lanvebex.completionServices.queries.QueryFactory;
import com.lanvebex.i3dx.completion.api.SRData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import matrix.db.Context;

public class M1GetDataRequirementPointingToPointed implements GetDataRequirementPointingToPointed{
	
	private M1NavigateSRPointingToPointed _navigator;
	private int _role;

	M1GetDataRequirementPointingToPointed(Context context, QueryFactory.ImplementLinkRole role, String vaultPatternForSearch) {	
		_navigator = new M1NavigateSRPointingToPointed(context, vaultPatternForSearch, false);
		// Role id 56 for Source and 55 otherwise; run() uses it as the lookup key into the
		// navigator result.
		_role = role == QueryFactory.ImplementLinkRole.Source ? 56 : 55;
	}

	@Override
	public GetDataRequirementPointingToPointed from(Collection<String> physicalIds) {
		_navigator.setInput(physicalIds);
		return this;
	}

	@Override
	public List<SRData> run() throws QueryException {
		// A null lookup means no relations with this role were found, so the caller gets an empty
		// list instead of null.
		return (_navigator.run().get(_role)!=null) ? _navigator.run().get(_role) : new ArrayList<SRData>(); 
	}
	
	
}
