/*
 * Looks up the physical ids of the given instances through a temporary named set. Ids gathered by
 * from are loaded into a randomly named set inside a child frame context, which is started, used
 * for one print query, and then aborted and shut down. The returned tcl lines are parsed only
 * after that, and each line adds one physical id to a hash set, so duplicates collapse.
 */
package com.lanvebex.completionServices.queriesM1;

import com.lanvebex.completionServices.base.DebugTimer;
import com.lanvebex.completionServices.base.DummyLogger;
import com.lanvebex.completionServices.queries.QueryException;
import com.lanvebex.completionServices.queries.QueryInstances;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import matrix.db.Context;
import matrix.util.MatrixException;

public class M1QueryInstances implements QueryInstances {

	private Context _m1context;
	/**
	 * Grows with every from call and is never cleared, so a second run on the same object queries
	 * the earlier ids again.
	 */
	private List<String> _instInputs = new ArrayList<String>();
	private String _vaultPatternForSearch;


    M1QueryInstances(Context m1context, String vaultPatternForSearch) {
        _m1context = m1context;
        this._vaultPatternForSearch = vaultPatternForSearch; 
    }

	@Override
	public QueryInstances from(Collection<String> physicalIds) {
		_instInputs.addAll(physicalIds);
		return this;
	}

	@Override
	public Set<String> run() throws QueryException {
        String setName = QueryUtils.generateRandomSetName();
		String query = "print set " + setName + " select physicalid dump tcl";
		BufferedReader mqlResult = null;
		Context contextChild = null;
		try {
			// Set creation and the print query both run in a child context taken from the shared
			// one, and that context ends with abort rather than commit.
			contextChild = _m1context.getFrameContext("WipMidSubContext");
			contextChild.start(true);
			DebugTimer timer = new DebugTimer(contextChild, 2, "Query instances", true);
			// The set must exist before the print query runs, because the query reads it by name.
			QueryUtils.createRelSet(contextChild, setName, _instInputs, _vaultPatternForSearch);		
			mqlResult = MQLWrapper.executeQuery(contextChild, "query "+  _instInputs.size() + " instances", query);		
			timer.complete();
		} catch (MatrixException e) {
			throw new QueryException(e);
		}
		finally {
			if (contextChild != null) {
				try {
					contextChild.abort();
					contextChild.shutdown();
				} catch (MatrixException e) {
					throw new QueryException(e);
				}
			}
		}
		TCLParser tclParser = new TCLParser();
		Set<String> res = new HashSet<String>();
		try {
			String line = null;
			DummyLogger logger = new DummyLogger(_m1context);
			String fullTrace ="";
			while ((line = mqlResult.readLine()) != null) {
				try {
					// The full output is concatenated only when debug level 3 is active, so the
					// string is not built otherwise.
					if(logger.isLevelActive(3)) {
						fullTrace += System.getProperty("line.separator") + line;
					}
					TCLParser.Node searchLinks = tclParser.parse(line);
					TCLParser.Node queryIds = searchLinks.getChild(0);
					TCLParser.Node node = queryIds.getChild(0);
					// The id is read three levels down: the line's first child, that node's first
					// child, then the value of its first child.
					res.add(node.getChild(0).getValue());
				} catch (TCLParser.MQLWarning e) {
					// no problem if we have a warning, there may be no results for a query
				} 
			}
			logger.debug(3, "  ===> Result : {}", fullTrace);				
		} catch (IOException e) {			
			throw new QueryException(e);
		} catch (TCLParser.ParseException e) {
			throw new QueryException(e);
		} catch (TCLParser.MQLError e) {
			throw new QueryException(e);
		}		
		return res;
	}

}
