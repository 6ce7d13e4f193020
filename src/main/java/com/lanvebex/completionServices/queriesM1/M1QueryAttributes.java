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
 * This class is a concrete query which can run on Java with access to ENOVIA via M1 in order
 * to collect the requested set of attributes on the provided business objects or relationship.
 * It is a simple implementation without using mql tables or processes or multithreading.
 */
public class M1QueryAttributes implements QueryAttributes {
	// ---- Private data members
	private List<String> _inputRels	= new ArrayList<String>();
	private List<String> _inputBOs	= new ArrayList<String>();
	
	private List<String> _inputAttributes	= new ArrayList<String>();
	
	private Context _m1context;
	private String _vaultPatternForSearch;
	
	// ---- Builder
	/**
	 * Create a query for collecting a specific set of attributes from specific relationships or business object.
	 * @param context The M1 context
	 * @param attributes The list of all the attributes to collect
	 * @param vaultPattern The vault pattern defining the vaults to considerer when looking for objects in the database.
	 */
	M1QueryAttributes(Context context, List<String> attributes, String vaultPattern) {
		_m1context = context;
		
		_inputAttributes.clear();
		_inputAttributes.addAll(attributes);
		
		_vaultPatternForSearch = vaultPattern;
	}
	
	// ---- Implementation of QueryAttributes
	@Override
	public M1QueryAttributes fromRelations(Collection<String> strings) {
		_inputRels.addAll(strings);
		return this;
	}
	
	@Override
	public M1QueryAttributes fromBO(Collection<String> objectIds) {
		_inputBOs.addAll(objectIds);
		return this;
	}
	
	/**
	 * Execute the query and collect the results.
	 * @return The list of all the results.
	 * @throws QueryException 
	 */
	@Override
	public List<Result> run() throws QueryException {
		
		// Relationships take precedence: when both relationships and business objects were
		// supplied, only the relationships are queried and the business objects are ignored. With
		// neither, an empty list is returned without touching the database.
		if ( _inputRels.size() > 0 )
			return runForRels();
		else if ( _inputBOs.size() > 0 )
			return runForBOs();
		
		return new ArrayList<Result>();
	}
	
	private List<Result> runForRels() throws QueryException {
		// ---- Generate named set
		String setName = QueryUtils.generateRandomSetName();
		
		// The select order fixes the TCL output layout: physicalid is the first field of each
		// record and the attributes follow in the order of _inputAttributes, which the parsing
		// loop below relies on.
		String command	= "print set " + setName + " select physicalid ";
		String desc		= "Query following attributes ";
		for ( String attrName : _inputAttributes ) {
			command	= command + ( attrName + " " );
			desc	= desc + ( attrName + " " );
		}
		command = (command + "dump tcl");
		desc	= desc + ( "of the set " + setName );
		
		TCLParser p = new TCLParser();
		List<Result> results = new ArrayList<Result>();
		BufferedReader reader;
		
		// ---- Access frame context
		
		Context ctxt = null;
		
		try{
			// The set and the query run in a separate frame context that is always aborted and
			// shut down in the finally block, so the named set is never committed.
			ctxt = _m1context.getFrameContext("WipMidSubContext");
			ctxt.start(true);
			
			DebugTimer timer = new DebugTimer(ctxt, 2, "Query rel attributes", true);
			
			QueryUtils.createRelSet(ctxt, setName, _inputRels, _vaultPatternForSearch);
			
			reader = MQLWrapper.executeQuery(ctxt, desc, command);
			
			timer.complete();
			
		} catch (MatrixException e) {
			throw new QueryException(e);
		} finally {
			try {
				if (ctxt != null) {
					ctxt.abort();
					ctxt.shutdown();
				}
			} catch (MatrixException e) {
				throw new QueryException(e);
			}
		}
			
		// The reader is consumed after the frame context has been shut down, so the query output
		// must already be fully held by the reader at this point.
		try{
			String input = null;
			DummyLogger log = new DummyLogger(_m1context);
			String str = "";
			while( (input = reader.readLine()) != null ) {
				try {
					if ( log.isLevelActive(3) ) {
						// The raw output is only accumulated when level 3 logging is active,
						// because the concatenation is quadratic in the number of lines.
						str = str + System.getProperty("line.separator") + input;
					}
					
					TCLParser.Node node = p.parse(input);
					
					// Each record is a list whose first child holds physicalid; its first value is
					// used as the result identifier.
					String bsfId = node.getChild(0).getChild(0).getChild(0).getValue();
					
					Map<String, String> attributes = new HashMap<String, String>();
					
					// Attribute values start at child 1, right after physicalid; adding or moving
					// a select field requires shifting this index.
					int childIdx = 1;
					for ( String attrName : _inputAttributes ) {
						attributes.put(attrName, node.getChild(0).getChild(childIdx).getChild(0).getValue() );
						childIdx++;
					}
					
					results.add(new Result(bsfId, attributes ) );
				} catch ( TCLParser.MQLWarning w ) {
					// A warning line from MQL carries no record and is skipped, while errors and
					// parse failures abort the whole query.
					continue;
				}
			}
			
			log.debug(3, "  ===> Result : {}", str);
			
		} catch (IOException e) {
			throw new QueryException(e);
		} catch (TCLParser.ParseException e) {
			throw new QueryException(e);
		} catch (TCLParser.MQLError e) {
			throw new QueryException(e);
		}
		
		return results;
	}
	
	private List<Result> runForBOs() throws QueryException {
		// ---- Generate named set
		String setName = QueryUtils.generateRandomSetName();
		
		String command	= "print set " + setName + " select physicalid ";
		String desc		= "Query following attributes ";
		for ( String attrName : _inputAttributes ) {
			command	= command + ( attrName + " " );
			desc	= desc + ( attrName + " " );
		}
		command = (command + "dump tcl");
		desc	= desc + ( "of the set " + setName );
				
		TCLParser p = new TCLParser();
		List<Result> results = new ArrayList<Result>();
		BufferedReader reader;
		
		Context ctxt = null;
		
		try{
			ctxt = _m1context.getFrameContext("WipMidSubContext");
			ctxt.start(true);
			
			// Unlike the relationship path, the timer here is built on the outer context rather
			// than the frame context.
			DebugTimer timer = new DebugTimer(_m1context, 2, "Query bo attributes", true);
			
			QueryUtils.createBOSet(ctxt, setName, _inputBOs, _vaultPatternForSearch);
			
			reader = MQLWrapper.executeQuery(ctxt, desc, command);
			
			timer.complete();
			
		} catch (MatrixException e) {
			throw new QueryException(e);
		} finally {
			try {
				if (ctxt != null) {
					ctxt.abort();
					ctxt.shutdown();
				}
			} catch (MatrixException e) {
				throw new QueryException(e);
			}
		}
		
		try{
			String input = null;
			DummyLogger log = new DummyLogger(_m1context);
			String str = "";
			while( (input = reader.readLine()) != null ) {
				try {
					if ( log.isLevelActive(3) ) {
						str = str + System.getProperty("line.separator") + input;
					}
					
					TCLParser.Node node = p.parse(input);
					
					String bsfId = node.getChild(0).getChild(0).getChild(0).getValue();
					
					Map<String, String> attributes = new HashMap<String, String>();
					
					int childIdx = 1;
					for ( String attrName : _inputAttributes ) {
						attributes.put(attrName, node.getChild(0).getChild(childIdx).getChild(0).getValue() );
						childIdx++;
					}
					
					results.add(new Result(bsfId, attributes ) );
				} catch ( TCLParser.MQLWarning w ) {
					continue;
				}
			}
			
			log.debug(3, "  ===> Result : {}", str);
			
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
