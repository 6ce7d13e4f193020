/*
 * Finds data-requirement semantic relations that point at given objects by delegating to a shared
 * pointed-to-pointing navigator. The constructor fixes a single role id, from() adds input ids,
 * and run() returns the navigator's list of owner and element ids.
 */
package com.lanvebex.completionServices.queriesM1;

import com.lanvebex.completionServices.queries.GetDataRequirementPointedToPointing;
import com.lanvebex.completionServices.queries.QueryException;
import com.lanvebex.completionServices.queries.QueryFactory;
import com.lanvebex.i3dx.completion.api.SRData;

import java.util.Collection;
import java.util.List;

import matrix.db.Context;

public class M1GetDataRequirementPointedToPointing implements GetDataRequirementPointedToPointing{
	
	private M1NavigateSRPointedToPointing _navigator;

	M1GetDataRequirementPointedToPointing(Context context, QueryFactory.ImplementLinkRole role, String vaultPatternForSearch) {
		_navigator = new M1NavigateSRPointedToPointing(context, 4, vaultPatternForSearch);
		// Source maps to role id 56 and every other role to 55, so the navigator matches matchlist
		// entries of the form id|56 or id|55.
		int roleId = role == QueryFactory.ImplementLinkRole.Source ? 56 : 55;
		_navigator.setRole(roleId);
	}

	@Override
	public GetDataRequirementPointedToPointing from(Collection<String> physicalIds) {
		// Input accumulates in the navigator, so calling from() twice queries the ids of both
		// collections.
		_navigator.setInput(physicalIds);
		return this;
	}

	@Override
	public List<SRData> run() throws QueryException {
		return _navigator.run();
	}

}
