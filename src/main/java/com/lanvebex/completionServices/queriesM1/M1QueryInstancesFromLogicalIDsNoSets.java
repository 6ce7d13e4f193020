/*
 * Maps logical ids to the physical ids of connections that carry them. The ids gathered with from
 * are split into chunks, which ChunkedExecutor runs on up to the configured number of threads.
 * Each chunk becomes one MQL query over connections of any relationship in the vault pattern,
 * matched with logicalid matchlist, and yields a partial Result. run then merges the partial maps
 * so that a logical id seen in several chunks ends with the union of its physical ids.
 */
package com.lanvebex.completionServices.queriesM1;

import com.lanvebex.completionServices.base.DebugTimer;
import com.lanvebex.completionServices.base.DummyLogger;
import com.lanvebex.completionServices.queries.QueryException;
import com.lanvebex.completionServices.queries.QueryInstancesFromLogicalIDs;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;
import matrix.util.MatrixException;

public class M1QueryInstancesFromLogicalIDsNoSets implements QueryInstancesFromLogicalIDs {

	private Context _m1context;
	private int _numThreads;
	/**
	 * Accumulates across from calls; duplicates are kept and counted in the input size.
	 */
	private List<String> _instInputs = new ArrayList<String>();
	private String _vaultPatternForSearch;


    M1QueryInstancesFromLogicalIDsNoSets(Context m1context, int numThreads, String vaultPatternForSearch) {
        _m1context = m1context;
        _numThreads=numThreads;
        this._vaultPatternForSearch = vaultPatternForSearch; 
    }

	@Override
	public QueryInstancesFromLogicalIDs from(Collection<String> logicalIds) {
		_instInputs.addAll(logicalIds);
		return this;
	}

	@Override
	public Result run() throws QueryException {

		DebugTimer timer = new DebugTimer(_m1context, 2, "Query instances physicalid from logicalid", true);
		// The executor gets the input count, 400 and the thread count. Each chunk it hands to
		// apply becomes one runPartial call with the context it supplies, and the partial results
		// come back as a list.
		List<Result> partialResults =  new ChunkedExecutor<Result>(_instInputs.size(), 400, _numThreads).submit(_m1context, _instInputs, new ChunkedExecutor.PartialRun<Result>() {
			@Override
			public Result apply(Context ctx, List<String> chunk) throws QueryException {
				return runPartial(ctx, chunk, _vaultPatternForSearch);
			}
		});

		Result result = new Result();
		// Merged entries are written straight into the map of the Result that is returned.
		Map<String, Set<String>> reduced = result.mapLogicalIdToPhysicalIds;

		Iterator<Result> iterator = partialResults.iterator();
		while(iterator.hasNext()){
			for(Map.Entry<String, Set<String>> partialEntry : iterator.next().mapLogicalIdToPhysicalIds.entrySet()){
				// Example: if one chunk gives L1 to {P1} and another gives L1 to {P2}, the first
				// entry is stored as is and the second is added to it, leaving L1 to {P1, P2}.
				if (reduced.containsKey(partialEntry.getKey())){
					Set<String> tmpSet = reduced.get(partialEntry.getKey());
					tmpSet.addAll(partialEntry.getValue());
					reduced.put(partialEntry.getKey(), tmpSet);
				}else{
					// The partial set object itself is stored, so a later merge for the same key
					// grows that object.
					reduced.put(partialEntry.getKey(), partialEntry.getValue());
				}
			}
		}
		timer.complete();

		return result;
	}



	private static Result runPartial(Context m1context, List<String> logicalIds, String vaultPatternForSearch) throws QueryException {

		// Runs directly on the context given by the executor, without the child frame used by the
		// set-based query.
		String queryPrefix = "query connection rel * vault "+ vaultPatternForSearch +" where \"";

		String logicalidList="";
		for(Iterator<String> iterator=logicalIds.iterator(); iterator.hasNext();) {
			// Each id is followed by a comma, so ids a and b give "a,b," for matchlist with ',' as
			// the separator.
			logicalidList += iterator.next() + "," ;
		}

		String queryStrFrom = "(logicalid matchlist '" + logicalidList + "' ',')";
		// Values come back in select-clause order; the parser below reads children 1 and 2 as
		// logical and physical id and leaves type unused.
		String query = queryPrefix + queryStrFrom + "\" select logicalid physicalid type dump tcl";		

		BufferedReader mqlResult = null;
		try {
			mqlResult = MQLWrapper.executeQuery(m1context, "query physicalid from logicalid of " + logicalIds.size() + " instances", query);
		} catch (MatrixException e) {
			throw new QueryException(e);
		}
		TCLParser tclParser = new TCLParser();
		Result res = new Result();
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
					// Each line that is not a warning adds one logical-to-physical pair to the
					// partial Result.
					res.add(queryIds.getChild(1).getChild(0).getValue(), queryIds.getChild(2).getChild(0).getValue());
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
