/*
 * Finds semantic relations pointing at given objects for one caller-supplied role id, with an
 * optional owner-type filter. It is a thin wrapper over a four-thread pointed-to-pointing
 * navigator, and unlike the link-role wrappers it passes the role number straight through.
 */
package com.lanvebex.completionServices.queriesM1;

import com.lanvebex.completionServices.queries.LinkPointedToPointing;
import com.lanvebex.completionServices.queries.QueryException;
import com.lanvebex.i3dx.completion.api.SRData;

import java.util.Collection;
import java.util.List;

import matrix.db.Context;

public class M1LinkPointedToPointing implements LinkPointedToPointing {

	private M1NavigateSRPointedToPointing _navigator;

	M1LinkPointedToPointing(Context context, int role, String vaultPatternForSearch) {
		_navigator = new M1NavigateSRPointedToPointing(context, 4, vaultPatternForSearch);
		// The role id goes unchecked into the id|role matchlist entries.
		_navigator.setRole(role);
	}

	@Override
	public LinkPointedToPointing from(Collection<String> physicalIds) {
		_navigator.setInput(physicalIds);
		return this;
	}

	@Override
	public List<SRData> run() throws QueryException {
		return _navigator.run();
	}

	@Override
	public LinkPointedToPointing setOwnerType(List<String> ownerType) {
		_navigator.setOwnerType(ownerType);
		return this;
	}
	
	
}
