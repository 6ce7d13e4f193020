/*
 * Finds MBOM assignment filter relations that point at given objects through a four-thread
 * pointed-to-pointing navigator. The role id is fixed in the constructor, and run() returns the
 * navigator's owner and element ids unchanged.
 */
package com.lanvebex.completionServices.queriesM1;

import com.lanvebex.completionServices.queries.MBOMAssignmentFilterPointedToPointing;
import com.lanvebex.completionServices.queries.QueryException;
import com.lanvebex.completionServices.queries.QueryFactory;
import com.lanvebex.i3dx.completion.api.SRData;

import java.util.Collection;
import java.util.List;

import matrix.db.Context;

public class M1MBOMAssignmentFilterPointedToPointing implements MBOMAssignmentFilterPointedToPointing{
		
	private M1NavigateSRPointedToPointing _navigator;

	M1MBOMAssignmentFilterPointedToPointing(Context context, QueryFactory.ImplementLinkRole role, String vaultPatternForSearch) {
		_navigator = new M1NavigateSRPointedToPointing(context, 4, vaultPatternForSearch);
		// Defaults to 448 and switches to 447 only for the Source role.
		int roleId = 448;
		if (role == QueryFactory.ImplementLinkRole.Source)
			roleId = 447;
		_navigator.setRole(roleId);
	}

	@Override
	public MBOMAssignmentFilterPointedToPointing from(Collection<String> physicalIds) {
		// Ids are appended to the navigator's input, not substituted for it.
		_navigator.setInput(physicalIds);
		return this;
	}

	@Override
	public List<SRData> run() throws QueryException {
		return _navigator.run();
	}
	
}
