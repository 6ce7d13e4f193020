/*
 * Finds materialization relations that point at given objects. The constructor picks one role id
 * from the link role and hands it to a four-thread pointed-to-pointing navigator. from() appends
 * ids to the navigator's input, and run() returns its combined results.
 */
package com.lanvebex.completionServices.queriesM1;

import com.lanvebex.completionServices.queries.MaterializationPointedToPointing;
import com.lanvebex.completionServices.queries.QueryException;
import com.lanvebex.completionServices.queries.QueryFactory;
import com.lanvebex.i3dx.completion.api.SRData;

import java.util.Collection;
import java.util.List;

import matrix.db.Context;

class M1MaterializationPointedToPointing implements MaterializationPointedToPointing{
	
	private M1NavigateSRPointedToPointing _navigator;

	M1MaterializationPointedToPointing(Context context, QueryFactory.ImplementLinkRole role, String vaultPatternForSearch) {
		_navigator = new M1NavigateSRPointedToPointing(context, 4, vaultPatternForSearch);
		// 149 unless the role is Source, which uses 150.
		int roleId = 149;
		if (role == QueryFactory.ImplementLinkRole.Source)
			roleId = 150;
		_navigator.setRole(roleId);
	}

	@Override
	public MaterializationPointedToPointing from(Collection<String> physicalIds) {
		_navigator.setInput(physicalIds);
		return this;
	}

	@Override
	public List<SRData> run() throws QueryException {
		return _navigator.run();
	}

}
