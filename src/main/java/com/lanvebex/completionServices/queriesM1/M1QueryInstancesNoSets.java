/*
 * Returns those of the given physical ids that belong to connections in the searched vault,
 * without building a set. Ids gathered by from are split by ChunkedExecutor into chunks run on up
 * to the configured number of threads. Each chunk becomes one MQL query over connections of any
 * relationship, matched with physicalid matchlist, and the partial sets are merged into one. Ids
 * with no matching connection are simply absent from the result.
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
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import matrix.db.Context;
import matrix.util.MatrixException;

public class M1QueryInstancesNoSets implements QueryInstances {

	private Context _m1context;
	/**
	 * Grows with every from call and is never cleared.
	 */
	private List<String> _instInputs = new ArrayList<String>();
	private int _numThreads;
	private String _vaultPatternForSearch;


    M1QueryInstancesNoSets(Context m1context, int numThreads, String vaultPatternForSearch) {
        _m1context = m1context;
        _numThreads=numThreads;
        this._vaultPatternForSearch = vaultPatternForSearch; 
    }

	@Override
	public QueryInstances from(Collection<String> physicalIds) {
		_instInputs.addAll(physicalIds);
		return this;
	}

	@Override
	public Set<String> run() throws QueryException {
		DebugTimer timer = new DebugTimer(_m1context, 2, "Query instances", true);
		// Same chunking as the logical-id query: the input count, 400 and the thread count are
		// passed in, and every chunk goes to runPartial with the context the executor supplies.
		List<Set<String>> partialResults =  new ChunkedExecutor<Set<String>>(_instInputs.size(), 400, _numThreads).submit(_m1context, _instInputs, new ChunkedExecutor.PartialRun<Set<String>>() {
			@Override
			public Set<String> apply(Context ctx, List<String> chunk) throws QueryException {
				return runPartial(ctx, chunk, _vaultPatternForSearch);
			}
		});

		Set<String> res = new HashSet<String>();
		// A HashSet union, so an id found in several chunks appears only once.
		for(Set<String> partialRes : partialResults) {
			res.addAll(partialRes);
		}

		timer.complete();
		return res;
	}



	private static Set<String> runPartial(Context m1context, List<String> phyIds, String vaultPatternForSearch) throws QueryException {

		String queryPrefix = "query connection rel * vault "+vaultPatternForSearch+" where \"";

		String phyList="";
		for(Iterator<String> iterator=phyIds.iterator(); iterator.hasNext();) {
			// Each id gets a trailing comma, so ids a and b yield "a,b,".
			phyList += iterator.next() + "," ;
		}

		String queryStrFrom = "(physicalid matchlist '" + phyList + "' ',')";
		// Type is selected but not read; only the physicalid value, child 1 of the parsed node,
		// goes into the result.
		String query = queryPrefix + queryStrFrom + "\" select physicalid type dump tcl";		

		BufferedReader mqlResult = null;
		try {
			// The label carries the chunk's size, not the full input size.
			mqlResult = MQLWrapper.executeQuery(m1context, "query type of " + phyIds.size() + " instances", query);
		} catch (MatrixException e) {
			throw new QueryException(e);
		}
		TCLParser tclParser = new TCLParser();
		Set<String> res = new HashSet<String>();
		try {
			String line = null;
			DummyLogger logger = new DummyLogger(m1context);
			String fullTrace ="";
			while ((line = mqlResult.readLine()) != null) {
				try {
					if(logger.isLevelActive(3)) {
						fullTrace += System.getProperty("line.separator") + line;
					}
					TCLParser.Node searchLinks = tclParser.parse(line);
					TCLParser.Node queryIds = searchLinks.getChild(0);
					res.add(queryIds.getChild(1).getChild(0).getValue());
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
