/*
 * Finds which of the given reference physicalids belong to objects that are not the last minor
 * version or have a nonzero minor order, and returns each match's physicalid, majorid and
 * isbestsofar flag. from() accumulates the input ids. run() passes them, with 400 and the thread
 * count, to ChunkedExecutor, whose callback runs runPartial on a list of ids. runPartial builds
 * one MQL temp query for its ids, streams the TCL-dumped rows through MQLWrapper and parses each
 * row with TCLParser into a Result. run() then concatenates the per-chunk lists in the order
 * ChunkedExecutor returns them.
 */
package com.lanvebex.completionServices.queriesM1;

import com.lanvebex.completionServices.base.DebugTimer;
import com.lanvebex.completionServices.base.DummyLogger;
import com.lanvebex.completionServices.queries.QueryException;
import com.lanvebex.completionServices.queries.QueryReferencesWithSeveralMinorVersions;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import matrix.db.Context;
import matrix.util.MatrixException;

public class M1QueryReferencesWithSeveralMinorVersionsNoSets implements QueryReferencesWithSeveralMinorVersions {
    /**
     * This list grows with every from() call and is never cleared, so a second run() queries all
     * ids given so far, duplicates included.
     */
    private List<String> _refInputs = new ArrayList<String>();
    private Context _m1context;
    private int _numThreads;
    private String _vaultPatternForSearch;

    M1QueryReferencesWithSeveralMinorVersionsNoSets(Context m1context, int numThreads, String vaultPatternForSearch){
        this._m1context = m1context;
        this._numThreads = numThreads;
        this._vaultPatternForSearch = vaultPatternForSearch;
    }
    
    @Override
    public QueryReferencesWithSeveralMinorVersions from(Collection<String> refPhysicalids) {
        this._refInputs.addAll(refPhysicalids);
        return this;
    }

    @Override
    public List<Result> run() throws QueryException {
        DebugTimer t = new DebugTimer(_m1context, 2, "Query references with several minor versions", true);

        List<List<QueryReferencesWithSeveralMinorVersions.Result>> morceaux
            = new ChunkedExecutor<List<QueryReferencesWithSeveralMinorVersions.Result>>(
                        _refInputs.size(), 400, _numThreads).
                              submit(_m1context, _refInputs,
                                     new ChunkedExecutor.PartialRun<List<QueryReferencesWithSeveralMinorVersions.Result>>() {
                @Override
                public List<QueryReferencesWithSeveralMinorVersions.Result> apply(Context m1context, List<String> refPhysicalids)
                        throws QueryException {
                    // runPartial is static, so the vault pattern is read from the enclosing
                    // instance and passed in explicitly.
                    return runPartial(m1context, refPhysicalids, _vaultPatternForSearch);
                }
            });

        List<QueryReferencesWithSeveralMinorVersions.Result> finalResult
            = new ArrayList<QueryReferencesWithSeveralMinorVersions.Result>();
        
        for(List<QueryReferencesWithSeveralMinorVersions.Result> morceau : morceaux)
            finalResult.addAll(morceau);
        t.complete();
        
        return finalResult;
    }

    // Runs a single query on one chunk of reference physicalids
    private static List<Result> runPartial(Context m1context,
                                           Collection<String> refPhysicalids,
                                           String vaultPatternForSearch) throws QueryException{
        String requete = "temp query bus * * * vault "+vaultPatternForSearch+" where \"";
        String cond = "(physicalid matchlist '";
        // Every id is followed by a comma, so the list ends with one. With ids A and B the clause
        // becomes (physicalid matchlist 'A,B,' ',') AND (filter).
        for(String ph : refPhysicalids){
            cond += ph+",";
        }
        // Keeps objects that are either flagged as not the last minor version or have a minororder
        // other than 0.
        String filter = "(attribute[PLMReference.V_isLastMinorVersion]==FALSE) OR (minororder!=0)";
        cond += "' ',') ";
        cond += "AND ("+filter+")";
        requete += cond;
        // dump tcl makes each output row a brace-delimited record that TCLParser can read. The
        // three selected values follow three leading fields.
        requete +="\" select physicalid majorid isbestsofar dump tcl";
        BufferedReader reader = null;
        try {
            reader = MQLWrapper.executeQuery(m1context, "query references with several minor versions from "+refPhysicalids.size()+" references", requete);
        } catch (MatrixException e) {
            throw new QueryException(e);
        }
        TCLParser parser = new TCLParser();
        List<Result> finalResult = new ArrayList<Result>();
        try {
            String result = null;
            DummyLogger logger = new DummyLogger(m1context);
            String allResult = "";
            while ((result = reader.readLine()) != null) {
                try {
                    // Rows are concatenated only when level-3 debug is active, so no string is
                    // built otherwise. The collected text is logged once after the loop.
                    if(logger.isLevelActive(3)){
                        allResult += System.getProperty("line.separator")+result;
                    }
                    // The parser returns a synthetic root whose child 0 is the row. Each selected
                    // field is a group whose child 0 holds its text, read at indices 3, 4 and 5.
                    TCLParser.Node root = parser.parse(result);
                    TCLParser.Node element = root.getChild(0);
                    String ph = element.getChild(3).getChild(0).getValue();
                    String minorV = element.getChild(4).getChild(0).getValue();
                    String bestsofar = element.getChild(5).getChild(0).getValue();
                    // Boolean.parseBoolean yields true only for "true" in any letter case, so any
                    // other text, including an empty value, gives false.
                    finalResult.add(new QueryReferencesWithSeveralMinorVersions.Result(ph, minorV, Boolean.parseBoolean(bestsofar)));
                } catch (TCLParser.MQLWarning e) {
                    // Warning lines are skipped
                }
            }
            logger.debug(3, "  ===> Result : {}", allResult);
        } catch (IOException e) {
            // An I/O failure, a malformed row or an MQL Error row aborts the whole chunk with a
            // QueryException. Only Warning rows are skipped.
            throw new QueryException(e);
        } catch (TCLParser.ParseException e) {
            throw new QueryException(e);
        } catch (TCLParser.MQLError e) {
            throw new QueryException(e);
        }
        return finalResult;
    }
 

}
