package com.lanvebex.completionServices.queriesM1;

import com.lanvebex.completionServices.base.DebugTimer;
import com.lanvebex.completionServices.base.DummyLogger;
import com.lanvebex.completionServices.queries.QueryException;
import com.lanvebex.completionServices.queries.QueryReferencesFromConnections;
import com.lanvebex.completionServices.queriesM1.TCLParser.MQLError;
import com.lanvebex.completionServices.queriesM1.TCLParser.MQLWarning;
import com.lanvebex.completionServices.queriesM1.TCLParser.Node;
import com.lanvebex.completionServices.queriesM1.TCLParser.ParseException;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Implementation of the query to find which references own the set of connections
 * given in input 
 */
public class M1QueryReferencesFromConnections implements QueryReferencesFromConnections {

  /**
   * Input ids accumulate across calls to from() and are never cleared.
   */
  private List<String> _cnxInputs = new ArrayList<>();
  private Context _m1context;
  private String _vaultPatternForSearch;

  /**
   * Creates a new Query for linked-references from connections
   * @param ctx - the M1 Context to be used
   * @param vaultPatternForSearch - the vault pattern to be used when searching connections
   */
  M1QueryReferencesFromConnections(Context ctx, String vaultPatternForSearch) {
    _m1context = ctx;
    _vaultPatternForSearch = vaultPatternForSearch;
  }

  /**
   * Adds a set of connections for which the linked references should be found
   */
  @Override
  public QueryReferencesFromConnections from(Collection<String> cnxInputs) {
    _cnxInputs.addAll(cnxInputs);
    return this;
  }

   /**
   * Execute query to find the owner reference of each of the Connections passed in input
   * @return Result structure that associates the physicalid of each owner reference to the physicalids 
   * of its connections
   * @exception QueryException in case something went wrong
   */
  @Override
  public Result run() throws QueryException {
    
    Result resultForQuery = new Result();
    String setName = QueryUtils.generateRandomSetName();
    // Child 0 is the owner reference id and child 1 the connection id, matching the order of the
    // select.
    String query = "print set " + setName + " " +
                    "select to[VPLMrel/PLMConnection/V_Owner].from.physicalid " +
                    "physicalid dump tcl";
    
    TCLParser parser = new TCLParser();
    BufferedReader queryResultReader = null;
    Context frameContext = null;
    try {
       // the query runs in a sub-context that is discarded afterwards
       frameContext = _m1context.getFrameContext("WipMidSubContext");
       frameContext.start(true);
      
       DebugTimer t = new DebugTimer(frameContext, 2, "Query aggregating references from connections", true);
       
       // The set is built from business objects, since connections are objects here and the owner
       // is found through V_Owner.
       QueryUtils.createBOSet(frameContext, setName, _cnxInputs, _vaultPatternForSearch);
       queryResultReader = MQLWrapper.executeQuery(frameContext, 
                                                   "query aggregating references of " + _cnxInputs.size() + " connections", 
                                                   query);
       t.complete();
         
    } catch (MatrixException ex) {
      throw new QueryException(ex);
    } finally {
      try {
        if (frameContext != null) {
          frameContext.abort();  // we don't need the frame-Context anymore
          frameContext.shutdown();
        }
      } catch (MatrixException e) {
        throw new QueryException(e);
      }
    }
       
    try {
      Node resultNode;
      String resultLine;
      DummyLogger logger = new DummyLogger(_m1context);
      String msgText = ""; 
      while((resultLine = queryResultReader.readLine()) != null) {
        try {
          if (logger.isLevelActive(3)) {
            msgText += System.getProperty ( "line.separator" ) + resultLine;
          }
            
          resultNode = parser.parse(resultLine);
          String refPhysicalidOnEnd = resultNode.getChild(0).getChild(0).getChild(0).getValue();
          String cnxPhysicalid = resultNode.getChild(0).getChild(1).getChild(0).getValue();
          // Result groups the connection ids under their owner reference id.
          resultForQuery.add(refPhysicalidOnEnd, cnxPhysicalid);
          
        } catch (MQLWarning warnings) {
          // warnings are ignored
        } 
      }
      
      logger.debug(3, "  ===> Result : {}", msgText);
      
    } catch (IOException e) {
        throw new QueryException(e);
    } catch (ParseException e1) {
      throw new QueryException(e1);
    } catch (MQLError e2) {
      throw new QueryException(e2);
    }
    return resultForQuery;
  }
}
