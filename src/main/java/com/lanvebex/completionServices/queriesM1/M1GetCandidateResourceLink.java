/*
 * Finds the candidate resource links owned by a set of objects with one MQL print-set query run in
 * a child context, then parses the TCL dump into a map from link type to physicalids. The input
 * ids go into a business-object set under a freshly generated name. The query selects an id column
 * and a discipline column for each requested link kind. The child context's transaction is aborted
 * and the context shut down in a finally block, before any output is parsed. Both map keys are
 * always present, even when nothing is found.
 */
package com.lanvebex.completionServices.queriesM1;

import com.lanvebex.completionServices.base.DebugTimer;
import com.lanvebex.completionServices.base.DummyLogger;
import com.lanvebex.completionServices.queries.GetCandidateResourceLink;
import com.lanvebex.completionServices.queries.QueryException;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;
import matrix.util.MatrixException;

class M1GetCandidateResourceLink implements GetCandidateResourceLink {
    private Context _m1context;
    private String _vaultPatternForSearch;

    M1GetCandidateResourceLink(Context ctx, String vaultPattern)  {
        _m1context = ctx;
        _vaultPatternForSearch = vaultPattern;
    }
    
    
    @Override
    /**
     * 
     * @param sIObjectPIDs set of SI Object PID
     * @param lookForInstances table of size 2 to specify if flags[0]== CandidateResourceScopeLink instances are taken into account and flags[1]== CandidateResourceLink instances taken into account
     * @return map from link type to the physicalids of the found links
     * @throws QueryException
     */
    public Map<String,Set<String>> run(Set<String> sIObjectPIDs, boolean lookForInstances[]) throws QueryException {
        // The name is generated on each call, and the same name is used both to create the set and
        // to print it.
        String setName = QueryUtils.generateRandomSetName();        
        
        
        // lookForInstances needs at least two entries: index 0 asks for scope links and index 1
        // for plain candidate links. With both false the select list stays empty.
        boolean getCandidateResourceScopeLink = lookForInstances[0];
        boolean getCandidateResourceLink = lookForInstances[1];
        String tclQueryFields = "";           
        if (getCandidateResourceScopeLink) {
            // Each requested kind adds a pair of selects, id first and discipline second, and the
            // parser below depends on that order. With both flags set, the dump holds four
            // columns: scope ids, scope disciplines, link ids, link disciplines.
            tclQueryFields += 
                    "from[VPLMrel/PLMConnection/V_Owner].to[CandidateResourceScopeLink].physicalid"
                    +" from[VPLMrel/PLMConnection/V_Owner].to[CandidateResourceScopeLink].attribute[PLMEntity.V_discipline]";
        }
        if (getCandidateResourceLink) {
            tclQueryFields += " from[VPLMrel/PLMConnection/V_Owner].to[CandidateResourceLink].physicalid"
                             +" from[VPLMrel/PLMConnection/V_Owner].to[CandidateResourceLink].attribute[PLMEntity.V_discipline]";
        }   

        final String query = "print set "+setName+" select notsubstitute "
                +tclQueryFields
                +" dump tcl";
        
        Context localCtx = null;
        BufferedReader bufferedReader = null;
        try {
            // The query runs in a separate frame context, and start(true) opens a transaction on
            // it that is never committed, because the finally block aborts it.
            localCtx = _m1context.getFrameContext("WipMidSubContext");                        
            localCtx.start(true);
            

            DebugTimer dbgTimer = new DebugTimer(localCtx,2,"Query CandidateResourceCnx",true) ;

            // create a set to be passed 
            List<String> listPids = new ArrayList<String>();
            listPids.addAll(sIObjectPIDs);
            // The set has to exist before the print query runs, since the query reads its members
            // through setName.
            QueryUtils.createBOSet(localCtx,setName,listPids,_vaultPatternForSearch);        

            // The reader is kept for parsing after the context has been closed in the finally
            // block.
            bufferedReader = MQLWrapper.executeQuery(localCtx,"query CandidateResourceCnx under "+sIObjectPIDs.size()+" references",query);

            dbgTimer.complete();
        }catch (MatrixException me) {
            throw new QueryException(me);
        }
        finally {
            try {
                // An abort or shutdown failure replaces any earlier exception; the shutdown runs
                // even when the abort fails.
                if (localCtx != null) {
                    try {
                        localCtx.abort();
                    } finally {
                        localCtx.shutdown();
                    }
                }
            } catch (MatrixException e) {
                throw new QueryException(e);
            }
        }
        

        TCLParser parser = new TCLParser();
        Map<String,Set<String>> mapResult = new HashMap<String,Set<String>>();
        // Both keys are filled in advance, so callers always find a set for each kind, empty when
        // nothing matched.
        mapResult.put("CandidateResourceScopeLink", new HashSet<String>());
        mapResult.put("CandidateResourceLink", new HashSet<String>());

        try {
            String line = null;
            DummyLogger logger = new DummyLogger(_m1context);
            String readerOutputForLog="";
            // Each dump line is parsed on its own, and a warning on one line skips only that line;
            // reading goes on with the next.
            while ((line = bufferedReader.readLine()) != null) {
               try {
                 // The raw output is built up only when debug level 3 is active, so no text is
                 // joined otherwise.
                 if (logger.isLevelActive(3)) {
                    readerOutputForLog+= System.getProperty("line.separator")+line;
                }
                TCLParser.Node resultset = parser.parse(line);
                // get value of the id selectable on each element of the result, for each column pair
                for (int col = 0; col + 1 < resultset.getChild(0).getNumChildren(); col += 2) {
                    TCLParser.Node ids = resultset.getChild(0).getChild(col);
                    TCLParser.Node attributeDiscipline =  resultset.getChild(0).getChild(col + 1);
                    for (int idx = 0;idx< ids.getNumChildren();idx++) {
                        String currentElementPID = ids.getChild(idx).getValue();
                        // The discipline value at the same index as the id serves as the map key,
                        // so each link is filed under the key its discipline names.
                        String objectType = attributeDiscipline.getChild(idx).getValue();
                        // Entries whose id or discipline is empty are skipped.
                        if ((!currentElementPID.isEmpty()) && (!objectType.isEmpty())) {
                            mapResult.get(objectType).add(currentElementPID);
                        }
                    }
                }
            } catch (TCLParser.MQLWarning exc) {
                // warnings are ignored
            }
            }
            logger.debug(3, "  ===> Result : {}",readerOutputForLog);
        } catch (IOException ioe) {
            throw new QueryException(ioe);

        } catch (TCLParser.ParseException pe) {
            throw new QueryException(pe);
        } catch (TCLParser.MQLError mqle) {
            throw new QueryException(mqle);
        }
          

        return mapResult;
    }
}
