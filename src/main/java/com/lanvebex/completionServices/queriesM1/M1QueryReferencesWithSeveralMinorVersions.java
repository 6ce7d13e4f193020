package com.lanvebex.completionServices.queriesM1;

import com.lanvebex.completionServices.base.DebugTimer;
import com.lanvebex.completionServices.base.DummyLogger;
import com.lanvebex.completionServices.queries.QueryException;
import com.lanvebex.completionServices.queries.QueryReferencesWithSeveralMinorVersions;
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
 * Implementation of the query to find which of the references in input
 * are not both last minor version and of minor order 0
 */
public class M1QueryReferencesWithSeveralMinorVersions implements QueryReferencesWithSeveralMinorVersions {

  /**
   * Input ids accumulate across calls to from() and are never cleared.
   */
  private List<String> _refInputs = new ArrayList<>();
  private Context _m1context;
  private String _vaultPatternForSearch;

  /**
   * Creates a new Query for references with several minor versions
   * @param ctx - the M1 Context to be used
   * @param vaultPatternForSearch - the vault pattern to be used when searching references
   */
  M1QueryReferencesWithSeveralMinorVersions(Context ctx, String vaultPatternForSearch) {
    _m1context = ctx;
    _vaultPatternForSearch = vaultPatternForSearch;
  }

  /**
   * Adds a set of references to be queried for having several minor versions
   */
  @Override
  public QueryReferencesWithSeveralMinorVersions from(Collection<String> refInputs) {
    _refInputs.addAll(refInputs);
    return this;
  }

   /**
   * Execute query to find out for specified references if they are of lastMinorVersion and have minor order 0
   * @return list containing those references of the input-list that do not have these properties
   * @exception QueryException in case something went wrong
   */

  @Override
  public List<Result> run() throws QueryException {

    String setName = QueryUtils.generateRandomSetName();
    // The two test fields come first, so a row can be rejected before the remaining values are
    // read.
    String query = "print set " + setName + " " +
                    "select attribute[PLMReference.V_isLastMinorVersion] " + 
                    "minororder " +
                    "physicalid " +
                    "majorid " +
                    "isbestsofar " +
                    "dump tcl";

    TCLParser parser = new TCLParser();
    BufferedReader queryResultReader = null;
    Context frameContext = null;

    List<Result> resultList = new ArrayList<>();
    try {
       // the query runs in a sub-context that is discarded afterwards
       frameContext = _m1context.getFrameContext("WipMidSubContext");
       frameContext.start(true);
      
       DebugTimer t = new DebugTimer(frameContext, 2, "Query references with several minor versions", true);
       
       // The set is filled from the references, restricted to the given vault pattern.
       QueryUtils.createBOSet(frameContext, setName, _refInputs, _vaultPatternForSearch);
       queryResultReader = MQLWrapper.executeQuery(frameContext, 
                                                   "query references with several minor versions from " + _refInputs.size() + " references", 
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
          
          boolean isLastMinorVersion = Boolean.parseBoolean(resultNode.getChild(0).getChild(0).getChild(0).getValue());
          int isMinorOrder = Integer.parseInt(resultNode.getChild(0).getChild(1).getChild(0).getValue());
          // A reference passes only if it is the last minor version and has minor order 0; any
          // other combination is reported. For example, last=true with order 2 is reported, and
          // last=true with order 0 is not.
          if (!isLastMinorVersion || isMinorOrder != 0) { // reference has several minor versions  
            
            String id = resultNode.getChild(0).getChild(2).getChild(0).getValue();
            String majorId = resultNode.getChild(0).getChild(3).getChild(0).getValue();
            String isBestSoFarStr = resultNode.getChild(0).getChild(4).getChild(0).getValue();
          
            Result rv = new Result(id, majorId, Boolean.parseBoolean(isBestSoFarStr));
            resultList.add(rv);
          }
          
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
    return resultList;
  }
}
