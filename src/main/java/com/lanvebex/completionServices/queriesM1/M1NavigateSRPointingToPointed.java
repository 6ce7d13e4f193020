/*
 * Finds the SemanticRelation paths owned by a group of business objects or relationships and
 * groups them by their Role value. The caller adds physical ids with setInput. Then run loads
 * those ids into a named set inside a started frame context. It queries the paths whose owner
 * belongs to that set and turns each TCL output line into an SRData of owner and pointed element
 * ids. The frame context is aborted and shut down in a finally block before the output lines are
 * read. The result maps each integer role to the SRData found for it.
 */
package com.lanvebex.completionServices.queriesM1;

import com.lanvebex.completion.internal.SRDataImplementation;
import com.lanvebex.completionServices.base.DummyLogger;
import com.lanvebex.completionServices.queries.QueryException;
import com.lanvebex.i3dx.completion.api.SRData;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import matrix.db.Context;
import matrix.util.MatrixException;

class M1NavigateSRPointingToPointed {
	/**
	 * Grows with each setInput call and is never cleared here, so a later run also covers ids
	 * added before an earlier run; duplicates are kept.
	 */
	private List<String> _pointingPhysicalids = new ArrayList<String>();
	private Context _m1context;
	private String _vaultPatternForSearch;
	/**
	 * When true, the input ids go into a relationship set; when false, into a business-object set.
	 */
	private boolean _srOnInstance;

	/**
	 * One parser instance serves every line of every run.
	 */
	TCLParser _parser = new TCLParser();

	M1NavigateSRPointingToPointed(Context m1Context,
			String vaultPatternForSearch, boolean srOnInstance) {
		_m1context = m1Context;
		_vaultPatternForSearch = vaultPatternForSearch;
		_srOnInstance = srOnInstance;
	}

	public void setInput(Collection<String> physicalids) {
		_pointingPhysicalids.addAll(physicalids);
	}

	public Map<Integer, List<SRData>> run() throws QueryException {

		Map<Integer, List<SRData>> result = new HashMap<Integer, List<SRData>>();

		// The same random name appears in the ownermember filter and in the set created below, so
		// the query matches only paths owned by the input ids.
		String rsName = QueryUtils.generateRandomSetName();
		String m1query = "query path type SemanticRelation vault "
				+ _vaultPatternForSearch + " where ownermember[" + rsName
				+ "]==TRUE  select owner.physicalid attribute[Role] element.physicalid dump tcl";
		String queryTitle = "Navigate SRs from " + _pointingPhysicalids.size() + " businessobjects/relationships";

		Context frameContext = null;
		BufferedReader reader = null;
		try {
			frameContext = _m1context.getFrameContext("WipMidSubContext");
			// The set and the query run in this started frame context; the finally block aborts
			// and shuts it down whether or not they succeed.
			frameContext.start(true);

			if (_srOnInstance) {
				QueryUtils.createRelSet(frameContext, rsName, _pointingPhysicalids,
						_vaultPatternForSearch);
			} else {
				QueryUtils.createBOSet(frameContext, rsName, _pointingPhysicalids,
						_vaultPatternForSearch);
			}

			reader = MQLWrapper.executeQuery(frameContext, queryTitle, m1query);
		} catch (MatrixException e) {
			throw new QueryException(e);
		} finally {
			try {
				if (frameContext != null) {
					frameContext.abort();
					frameContext.shutdown();
				}
			} catch (MatrixException e) {
				throw new QueryException(e);
			}
		}

		String line;
		try {
			DummyLogger logger = new DummyLogger(_m1context);
			String trace = "";
			while ((line = reader.readLine()) != null) {
				try {
					// The trace string is built only when debug level 3 is active.
					if (logger.isLevelActive(3)) {
						trace += System.getProperty("line.separator") + line;
					}

					// A line that raises MQLWarning is skipped and reading goes on; parse
					// failures, MQL errors and IO failures end the run as QueryException.
					parse(line, result);
				} catch (TCLParser.MQLWarning w) {
				}
			}
			logger.debug(3, "  ===> Result : {}", trace);
		} catch (IOException e) {
			throw new QueryException(e);
		} catch (TCLParser.ParseException e) {
			throw new QueryException(e);
		} catch (TCLParser.MQLError e) {
			throw new QueryException(e);
		}

		return result;
	}

	/**
	 * Each line is one path whose fields follow the select order: field 1 is the owner physicalid,
	 * field 2 the Role, field 3 the element ids. For example, owner O, role "7" and elements A,
	 * "", B append SRData(O, [A, B]) to the list under 7.
	 */
	private void parse(String line, Map<Integer, List<SRData>> result)
			throws TCLParser.ParseException, TCLParser.MQLError, TCLParser.MQLWarning {
		TCLParser.Node tclNode = _parser.parse(line);

		String owner = tclNode.getChild(0).getChild(1).getChild(0).getValue();

		String roleStr = tclNode.getChild(0).getChild(2).getChild(0).getValue();
		if (roleStr.isEmpty()) // no role attribute
			return;
		int role = Integer.parseInt(roleStr);

		TCLParser.Node pointed = tclNode.getChild(0).getChild(3);
		int npointed = pointed.getNumChildren();

		List<String> pointeds = new ArrayList<String>();
		for (int i = 0; i < npointed; i++) {
			String p = pointed.getChild(i).getValue();
			if (p.isEmpty()) {
				// element wasnt set or was deleted while navigating -> skip
				// element
			} else {
				pointeds.add(p);
			}
		}

		if (!pointeds.isEmpty()) {
			// The role's list is created on first use, so paths with the same role collect in
			// output order.
			if (!result.containsKey(role)) {
				result.put(role, new ArrayList<SRData>());
			}
			result.get(role).add(new SRDataImplementation(owner, pointeds));
		} else {
			// no more pointed elements for this source ??? should not happen
		}
	}
}
