package com.lanvebex.completionServices.queriesM1;

import com.lanvebex.completionServices.base.DebugTimer;
import com.lanvebex.completionServices.base.DummyLogger;
import com.lanvebex.completionServices.queries.QueryAttributes;
import com.lanvebex.completionServices.queries.QueryException;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * A concrete implementation of QueryAttributes working over an ENOVIA server with M1 Java API 
 * and without using sets nor processes.
 * <br>
 * This concrete implementation uses M1 for getting the access to the server, doesn't use any set, nor
 * job in order to query the requested attributes and uses multithreading in order to use the potential
 * parallelism (assuming there is more than one core on the machine running this code).
 * <br>
 * <font color="red">Warning: This has to be fixed since the current limitation on the number of objects
 * in a query is hard coded (not parametrable).</font>
 */
public class M1QueryAttributesNoSets implements QueryAttributes {
	// ---- Private data members
	private List<String> _inputRels	= new ArrayList<String>();
	private List<String> _inputBOs	= new ArrayList<String>();
	
	private List<String> _inputAttributes	= new ArrayList<String>();
	
	private Context _m1context;
	private int _numThreads;
	private String _vaultPatternForSearch;
	
	// ---- Builder
	/**
	 * Create a query for collecting a specific set of attributes from specific relationships or business objects.
	 * @param context The M1 context
	 * @param attributes The list of all the attributes to collect
	 * @param numThreads The number of allowed threads to collect data from ENOVIA (should be the number of available number of cores)
	 * @param vaultPattern The vault pattern defining the vaults to considerer when looking for objects in the database.
	 */
	M1QueryAttributesNoSets(Context context, List<String> attributes, int numThreads, String vaultPattern) {
		_m1context = context;
		_numThreads = numThreads;
		
		_inputAttributes.clear();
		_inputAttributes.addAll(attributes);
		
		_vaultPatternForSearch = vaultPattern;
	}
	
	// ---- Implementation of QueryAttributes
	@Override
	public QueryAttributes fromRelations(Collection<String> strings) {
		_inputRels.addAll(strings);
		return this;
	}
	
	@Override
	public QueryAttributes fromBO(Collection<String> objectIds) {
		_inputBOs.addAll(objectIds);
		return this;
	}
	
	@Override
	public List<Result> run() throws QueryException {
		
		String desc		= "Query the following attributes ";
		for ( String attrName : _inputAttributes ) {
			desc = desc + ( attrName + " " );
		}
		desc = desc + "of ";
		
		// The description prefers business objects, whereas execution below prefers relationships,
		// so with both inputs the logged text can describe the objects while the relationships are
		// the ones queried.
		if ( _inputBOs.size() > 0 ) {
			desc = desc + _inputBOs.size() + " business objects";
		} else {
			desc = desc + _inputRels.size() + " relationships";
		}
		
		DebugTimer timer = new DebugTimer(_m1context, 2, desc, true);
		
		if ( _inputRels.size() > 0 ) {
			// Inputs are split into chunks of at most 400 identifiers, for example 1000 ids giving
			// chunks of 400, 400 and 200, run on up to _numThreads threads; each chunk becomes one
			// matchlist query.
			ChunkedExecutor<List<Result>> executor = new ChunkedExecutor<List<Result>>(_inputRels.size(), 400, _numThreads);
			
			List<List<Result>> tmpResults = executor.submit(_m1context, _inputRels, new ChunkedExecutor.PartialRun<List<Result>>() {
				@Override
				public List<Result> apply(Context ctxt, List<String> chunk) throws QueryException {
					return M1QueryAttributesNoSets.this.runPartialRel(ctxt, chunk, _vaultPatternForSearch);
				}
			});
			
			List<Result> results = new ArrayList<Result>();
			
			// Partial results are concatenated in the order returned by the executor; no
			// deduplication is done.
			for ( List<Result> tmp : tmpResults ) {
				results.addAll(tmp);
			}
			
			timer.complete();
			
			return results;
			
		} else {
			// This branch also runs when both input lists are empty, so an empty query is handed
			// to the executor.
			ChunkedExecutor<List<Result>> executor = new ChunkedExecutor<List<Result>>(_inputBOs.size(), 400, _numThreads);
			
			List<List<Result>> tmpResults = executor.submit(_m1context, _inputBOs, new ChunkedExecutor.PartialRun<List<Result>>() {
				@Override
				public List<Result> apply(Context ctxt, List<String> chunk) throws QueryException {
					return M1QueryAttributesNoSets.this.runPartialBO(ctxt, chunk, _vaultPatternForSearch);
				}
			});
			
			List<Result> results = new ArrayList<Result>();
			
			for ( List<Result> tmp : tmpResults ) {
				results.addAll(tmp);
			}
			
			timer.complete();
			
			return results;
		}
	}
	
	private List<Result> runPartialRel(Context ctxt, List<String> ids, String patterns) throws QueryException {
		// Identifiers are filtered with a where clause on physicalid instead of a named set, so
		// the whole id list is embedded in the command text.
		String command	= "query connection rel * vault " + patterns +" where \"";
		
		String str = "";
		for ( String id : ids ) {
			// Every id is followed by a comma, so the list ends with a trailing separator, for
			// example "a,b,".
			str = str + id + ",";
		}
		
		command = command + "(physicalid matchlist '" + str + "' ',')" + "\" select physicalid ";
		for ( String attrName : _inputAttributes ) {
			command	= command + ( attrName + " " );
		}
		command = (command + "dump tcl");
		
		BufferedReader reader;
		try {
			reader = MQLWrapper.executeQuery(ctxt, "query attributes of " + ids.size() + " relationships", command);
		} catch (MatrixException e) {
			throw new QueryException(e);
		}
		
		TCLParser parser = new TCLParser();
		List<Result> results = new ArrayList<Result>();
		
		try{
			String input = null;
			DummyLogger log = new DummyLogger(ctxt);
			String logStr = "";
			while( (input = reader.readLine()) != null ) {
				try {
					if ( log.isLevelActive(3) ) {
						logStr = logStr + System.getProperty("line.separator") + input;
					}
					
					TCLParser.Node node = parser.parse(input);
					
					// For a connection query the physicalid is the second field of each record,
					// after the relationship field, so attributes start at index 2.
					String bsfId = node.getChild(0).getChild(1).getChild(0).getValue();
					
					Map<String, String> attributes = new HashMap<String, String>();
					
					int childIdx = 2;
					for ( String attrName : _inputAttributes ) {
						attributes.put(attrName, node.getChild(0).getChild(childIdx).getChild(0).getValue() );
						childIdx++;
					}
					
					results.add(new Result(bsfId, attributes ) );
				} catch ( TCLParser.MQLWarning w ) {
					continue;
				}
			}
			
			log.debug(3, "  ===> Result : {}", logStr);
			
		} catch (IOException e) {
			throw new QueryException(e);
		} catch (TCLParser.ParseException e) {
			throw new QueryException(e);
		} catch (TCLParser.MQLError e) {
			throw new QueryException(e);
		}
		
		return results;
	}
	
	private List<Result> runPartialBO(Context ctxt, List<String> ids, String patterns) throws QueryException {
		// A temp query on buses prints type, name and revision before the selects, which is why
		// physicalid is read at child 3 and attributes start at child 4.
		String command	= "temp query bus * * * vault " + patterns +" where \"";
				
		String str = "";
		for ( String id : ids ) {
			str = str + id + ",";
		}
		
		command = command + "(physicalid matchlist '" + str + "' ',')" + "\" select physicalid ";
		for ( String attrName : _inputAttributes ) {
			command	= command + ( attrName + " " );
		}
		command = (command + "dump tcl");
		
		BufferedReader reader;
		try {
			reader = MQLWrapper.executeQuery(ctxt, "query attributes of " + ids.size() + " business objets", command);
		} catch (MatrixException e) {
			throw new QueryException(e);
		}
		
		TCLParser parser = new TCLParser();
		List<Result> results = new ArrayList<Result>();
		
		try{
			String input = null;
			DummyLogger log = new DummyLogger(ctxt);
			String logStr = "";
			while( (input = reader.readLine()) != null ) {
				try {
					if ( log.isLevelActive(3) ) {
						logStr = logStr + System.getProperty("line.separator") + input;
					}
					
					TCLParser.Node node = parser.parse(input);
					
					String bsfId = node.getChild(0).getChild(3).getChild(0).getValue();
					
					Map<String, String> attributes = new HashMap<String, String>();
					
					int childIdx = 4;
					for ( String attrName : _inputAttributes ) {
						attributes.put(attrName, node.getChild(0).getChild(childIdx).getChild(0).getValue() );
						childIdx++;
					}
					
					results.add(new Result(bsfId, attributes ) );
				} catch ( TCLParser.MQLWarning w ) {
					continue;
				}
			}
			
			log.debug(3, "  ===> Result : {}", logStr);
			
		} catch (IOException e) {
			throw new QueryException(e);
		} catch (TCLParser.ParseException e) {
			throw new QueryException(e);
		} catch (TCLParser.MQLError e) {
			throw new QueryException(e);
		}
		
		return results;
	}
}
