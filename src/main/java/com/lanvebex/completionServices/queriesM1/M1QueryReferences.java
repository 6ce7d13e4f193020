package com.lanvebex.completionServices.queriesM1;

import com.lanvebex.completionServices.base.DebugTimer;
import com.lanvebex.completionServices.base.DummyLogger;
import com.lanvebex.completionServices.queries.QueryException;
import com.lanvebex.completionServices.queries.QueryReferences;
import com.lanvebex.completionServices.queriesM1.TCLParser.MQLError;
import com.lanvebex.completionServices.queriesM1.TCLParser.MQLWarning;
import com.lanvebex.completionServices.queriesM1.TCLParser.Node;
import com.lanvebex.completionServices.queriesM1.TCLParser.ParseException;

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
 * Implementation of the query to find the basic data of the references on both ends of a set of instances
 */
class M1QueryReferences implements QueryReferences {

  /**
   * Input ids accumulate across calls to from() and are never cleared.
   */
  private List<String> _instInputs = new ArrayList<>();
  private String _refType;
  private Context _m1context;
  private String _vaultPatternForSearch;

  /**
   * Creates a new Query for references of instances
   * @param refType - the type of references for which the versions-data should be queried
   * @param ctx - the M1 Context to be used
   * @param vaultPatternForSearch - the vault pattern to be used when searching instances 
   */
  M1QueryReferences(Context ctx, String refType, String vaultPatternForSearch) {
    _m1context = ctx;
    _refType = refType;
    _vaultPatternForSearch = vaultPatternForSearch;
  }
  
  /**
   * Adds a set of instances for which the reference-data should be queried
   */
  @Override
  public QueryReferences from(Collection<String> instInputs) {
    _instInputs.addAll(instInputs);
    return this;
  }

   /**
   * Execute query to find for each specified instance the basic data of its references.
   * @return Map of physicalId of instance to corresponding basic data of its references
   * @exception QueryException in case something went wrong
   */

  @Override
  public Map<String, Result> run() throws QueryException {

    String setName = QueryUtils.generateRandomSetName();
    // The select order fixes the parse positions below: child 0 is the instance physicalid,
    // children 1 to 5 the from-side data, and children 6 and 7 the to-side physicalid and majorid.
    String query = "print set " + setName + " " +
                    "select notsubstitute physicalid from[" + _refType + "*].physicalid " +
                    "from[" + _refType + "*].majorid " +
                    "from[" + _refType + "*].attribute[PLMReference.V_isLastMinorVersion] " + 
                    "from[" + _refType + "*].minororder " +
                    "from[" + _refType + "*].isbestsofar " +
                    "to[" + _refType + "*].physicalid " +
                    "to[" + _refType + "*].majorid " +
                    "dump tcl";
    BufferedReader queryResultReader = null;
    Context frameContext = null;

    try {
      // the query runs in a sub-context that is discarded afterwards
      frameContext = _m1context.getFrameContext("WipMidSubContext");
      frameContext.start(true);
      DebugTimer t = new DebugTimer(frameContext, 2, "Query references from instances", true);
      
      // Unlike the other queries, this builds a relationship set, because the inputs are instance
      // ids and not business-object ids.
      QueryUtils.createRelSet(frameContext, setName, _instInputs, _vaultPatternForSearch);
      queryResultReader = MQLWrapper.executeQuery(frameContext, 
                                                  "query references of " + _instInputs.size() + " instances", 
                                                  query);
      
      t.complete();
      
    } catch (MatrixException ex) {
      throw new QueryException(ex);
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
    
    Map <String,Result> resultMap = new HashMap<>();
    TCLParser parser = new TCLParser();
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
          // Only the first value of each select is read, so only one reference per end is kept.
          String sourcePhysicalId = resultNode.getChild(0).getChild(0).getChild(0).getValue();
          String physicalId =  resultNode.getChild(0).getChild(1).getChild(0).getValue();
          String majorId = resultNode.getChild(0).getChild(2).getChild(0).getValue();
          String isLastMinorVersion = resultNode.getChild(0).getChild(3).getChild(0).getValue();
          String minorOrder = resultNode.getChild(0).getChild(4).getChild(0).getValue();
          String isBestSoFar = resultNode.getChild(0).getChild(5).getChild(0).getValue();
          String appMajorId = resultNode.getChild(0).getChild(6).getChild(0).getValue();
          // appMajorId holds the to-side physicalid (the Result's to), appLabel its majorid.
          String appLabel = resultNode.getChild(0).getChild(7).getChild(0).getValue();

          // Keyed by instance physicalid; a repeated instance overwrites the earlier entry.
          resultMap.put(sourcePhysicalId, new Result(physicalId, 
                                                     majorId, 
                                                     Boolean.parseBoolean(isLastMinorVersion),
                                                     Integer.parseInt(minorOrder),
                                                     Boolean.parseBoolean(isBestSoFar),
                                                     appMajorId, 
                                                     appLabel));
          
        } catch (MQLWarning warnings) {
          // warnings are ignored
        } catch (IndexOutOfBoundsException | NumberFormatException e) {
          // an end that is not of the type selects nothing: the instance has no such references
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
    
    return resultMap;
  }
}
