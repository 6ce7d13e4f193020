/*
 * Finds implement-link semantic relations that point at given objects, and can keep only those
 * whose owner type is in a list. It wraps a pointed-to-pointing navigator given four threads and a
 * single role id fixed from the requested link role.
 */
package com.lanvebex.completionServices.queriesM1;

import com.lanvebex.completionServices.queries.ImplementLinkPointedToPointing;
import com.lanvebex.completionServices.queries.QueryException;
import com.lanvebex.completionServices.queries.QueryFactory;
import com.lanvebex.i3dx.completion.api.SRData;

import java.util.Collection;
import java.util.List;

import matrix.db.Context;

class M1ImplementLinkPointedToPointing implements ImplementLinkPointedToPointing {

	private M1NavigateSRPointedToPointing _navigator;

	M1ImplementLinkPointedToPointing(Context context, QueryFactory.ImplementLinkRole role, String vaultPatternForSearch) {
		_navigator = new M1NavigateSRPointedToPointing(context, 4, vaultPatternForSearch);
		// Role id 52 for Source and 51 otherwise.
		int roleId;
		if (role == QueryFactory.ImplementLinkRole.Source)
			roleId = 52;
		else
			roleId = 51;
		_navigator.setRole(roleId);
	}

	@Override
	public ImplementLinkPointedToPointing from(Collection<String> physicalIds) {
		_navigator.setInput(physicalIds);
		return this;
	}

	@Override
	public List<SRData> run() throws QueryException {
		return _navigator.run();
	}

	@Override
	public ImplementLinkPointedToPointing setOwnerType(List<String> ownerType) {
		// Replaces any earlier filter; an empty list makes the navigator keep relations of every
		// owner type.
		_navigator.setOwnerType(ownerType);
		return this;
	}

}
