/*
 * Lists the derivative types of one relationship type or business-object type. fromRelations or
 * fromBOs records the name. run issues a print rel or print type query that selects derivative in
 * TCL form. Every non-empty value in the first field of each output line is collected into a set.
 * If both names are set the relationship name wins, and if neither is set run returns an empty set
 * without querying.
 */
package com.lanvebex.completionServices.queriesM1;

import com.lanvebex.completionServices.base.DummyLogger;
import com.lanvebex.completionServices.queries.QueryAllDerivativeType;
import com.lanvebex.completionServices.queries.QueryException;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import matrix.db.Context;
import matrix.util.MatrixException;

public class M1QueryAllDerivativeType implements QueryAllDerivativeType {
    private Context _m1context;

    /**
     * An empty string means the name is not set; neither name is reset, so after both setters are
     * called the relationship name is used.
     */
    private String _inputRelType = "";
    private String _inputBOType = "";

    M1QueryAllDerivativeType(Context m1Context) {
        _m1context = m1Context;
    }

    @Override
    public QueryAllDerivativeType fromRelations(String relName) {
        _inputRelType = relName;
        return this;
    }

    @Override
    public QueryAllDerivativeType fromBOs(String typeName) {
        _inputBOType = typeName;
        return this;
    }

    @Override
    public Set<String> run() throws QueryException {

        TCLParser parser = new TCLParser();
        Set<String> result = new HashSet<String>();

        BufferedReader reader = null;
        // The chosen name is appended to this title, which goes to the query call.
        String title = "Query all derivative type of ";
        String m1query = "";
        
        if (_inputRelType.length() > 0) {
            m1query = "print rel " + _inputRelType + " select derivative dump tcl";
            title += _inputRelType;
        }
        else if (_inputBOType.length() > 0) {
            m1query = "print type " + _inputBOType + " select derivative dump tcl";
            title += _inputBOType;
        }
        else {
            return new HashSet<String>();
        }
        
        try {
            reader = MQLWrapper.executeQuery(_m1context, title, m1query);
        } catch (MatrixException e) {
            throw new QueryException(e);
        }
        
        
        try {
            String line;
            DummyLogger logger = new DummyLogger(_m1context);
            String trace = "";
            while ((line = reader.readLine()) != null) {
                try {
                    if (logger.isLevelActive(3)) {
                        trace += System.getProperty("line.separator") + line;
                    }

                    TCLParser.Node tclNode = parser.parse(line);
                    // The first child of field 0 holds the derivative list, and each of its
                    // children is one type name.
                    int n = tclNode.getChild(0).getChild(0).getChildren().size();
                    for (int i = 0; i < n; i++) {
                        String type = tclNode.getChild(0).getChild(0).getChild(i).getValue();
                        // Empty values are skipped, and a name seen on several lines is kept once.
                        if (!(type.isEmpty()) && !(result.contains(type))) {
                            result.add(type);
                        }
                    }
                } catch (TCLParser.MQLWarning w) {
                }
            }
            logger.debug(3, "  ===> Result : {}", trace);
        } catch (IOException e) {
            throw new QueryException(e);
        } catch (TCLParser.ParseException e) {
            throw new QueryException(e);
        } catch (TCLParser.MQLError e) {
            throw new QueryException(e);
        }

        // The set is a HashSet, so the types come back in no defined order.
        return result;
    }

}
