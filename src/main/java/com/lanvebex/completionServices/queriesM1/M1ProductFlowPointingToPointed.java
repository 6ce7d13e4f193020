/*
 * Navigates the SemanticRelation paths owned by a collection of connections. For one Role value
 * chosen from the implement-link role, it returns those paths grouped by the type of their last
 * element. run copies the ids given to from and loads them into a named business-object set in a
 * frame context. It then queries the paths whose owner is in that set, selecting owner, Role,
 * element ids and element types. The frame context is aborted and shut down in a finally block.
 * parse builds a map from role to type to SRData for every role, and run keeps only the configured
 * role's entry.
 */
package com.lanvebex.completionServices.queriesM1;

import com.lanvebex.completion.internal.SRDataImplementation;
import com.lanvebex.completionServices.base.DummyLogger;
import com.lanvebex.completionServices.queries.ProductFlowPointingToPointed;
import com.lanvebex.completionServices.queries.QueryException;
import com.lanvebex.completionServices.queries.QueryFactory;
import com.lanvebex.i3dx.completion.api.SRData;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import matrix.db.Context;
import matrix.util.MatrixException;

class M1ProductFlowPointingToPointed implements ProductFlowPointingToPointed {
    /**
     * Source gives 295 and any other value gives 294.
     */
    private int _role;
    /**
     * from stores the caller's collection itself; it is copied only when run starts, so from must
     * be called before run.
     */
    private Collection<String> _connectionPhysicalids;
    private Context _m1context;

    /**
     * One parser instance serves every line of every run.
     */
    TCLParser _parser = new TCLParser();

    private String _vaultPatternForSearch;

    M1ProductFlowPointingToPointed(Context m1Context,
            QueryFactory.ImplementLinkRole implementRole, boolean onInstances,
            String vaultPatternForSearch) {
        _m1context = m1Context;
        _role = implementRole == QueryFactory.ImplementLinkRole.Source ? 295 : 294;
        _vaultPatternForSearch = vaultPatternForSearch;
    }

    @Override
    public ProductFlowPointingToPointed from(Collection<String> physicalids) {
        _connectionPhysicalids = physicalids;
        return this;
    }

    @Override
    public Map<String, List<SRData>> run() throws QueryException {

        List<String> connectionPhysicalids = new ArrayList<String>();
        connectionPhysicalids.addAll(_connectionPhysicalids);

        Map<Integer, Map<String, List<SRData>>> resultsByRole = new HashMap<Integer, Map<String, List<SRData>>>();

        // The same random name appears in the ownermember filter and in the set created below, so
        // the query matches only paths owned by the input connections.
        String rsName = QueryUtils.generateRandomSetName();
        String cmd = "query path type SemanticRelation vault "
                + _vaultPatternForSearch + " where ownermember[" + rsName
                + "]==TRUE  select owner.physicalid attribute[Role] element.physicalid element.type dump tcl";
        String title = "Navigate SRs from " + connectionPhysicalids.size()
                + " connections";

        Context frameContext = null;
        BufferedReader reader = null;
        try {
            frameContext = _m1context.getFrameContext("WipMidSubContext");
            frameContext.start(true);

            // The set is always a business-object set here, while M1NavigateSRPointingToPointed
            // can also build a relationship set.
            QueryUtils.createBOSet(frameContext, rsName, connectionPhysicalids,
                    _vaultPatternForSearch);
            reader = MQLWrapper.executeQuery(frameContext, title, cmd);
        } catch (MatrixException e) {
            throw new QueryException(e);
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

        String line;
        try {
            DummyLogger logger = new DummyLogger(_m1context);
            String trace = "";
            while ((line = reader.readLine()) != null) {
                try {
                    // The trace string is built only when debug level 3 is active.
                    if (logger.isLevelActive(3)) {
                        trace += System.getProperty("line.separator") + line;
                    }

                    parse(line, resultsByRole);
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

        // All roles are collected, but only the configured role is returned; if no path had it,
        // the result is a new empty map.
        Map<String, List<SRData>> result = resultsByRole.get(_role);
        if (result == null)
            result = new HashMap<String, List<SRData>>();

        return result;
    }

    /**
     * The fields follow the select order: field 1 is the owner physicalid, field 2 the Role, field
     * 3 the element ids and field 4 the element types. Rows with an empty role are ignored.
     */
    private void parse(String line,
            Map<Integer, Map<String, List<SRData>>> result)
            throws TCLParser.ParseException, TCLParser.MQLError, TCLParser.MQLWarning {
        TCLParser.Node tclNode = _parser.parse(line);

        String owner = tclNode.getChild(0).getChild(1).getChild(0).getValue();

        String roleStr = tclNode.getChild(0).getChild(2).getChild(0).getValue();
        if (roleStr.isEmpty()) // no role attribute
            return;
        int role = Integer.parseInt(roleStr);

        TCLParser.Node pointed = tclNode.getChild(0).getChild(3);
        TCLParser.Node ptype = tclNode.getChild(0).getChild(4);
        int npointed = pointed.getNumChildren();
        int ntype = ptype.getNumChildren();

        // Ids and types must pair up one-to-one; a row where they differ, or that has none, is dropped.
        if (npointed != ntype || ntype == 0)
            return;

        List<String> pointeds = new ArrayList<String>();
        for (int i = 0; i < npointed; i++) {
            String p = pointed.getChild(i).getValue();
            if (p.isEmpty()) {
                // element wasnt set or was deleted while navigating -> skip
                // element
            } else {
                pointeds.add(p);
            }
        }

        // The type of the last element is taken before empty ids are dropped, so an empty last id
        // still supplies the key. For example, ids A, B with types T1, T2 under role 295 add
        // SRData(owner, [A, B]) to result[295][T2].
        String lastType = ptype.getChild(ntype - 1).getValue();

        if (!pointeds.isEmpty()) {
            // The inner map and the type list are created on first use.
            if (!result.containsKey(role)) {
                result.put(role, new HashMap<String, List<SRData>>());
            }
            if (!result.get(role).containsKey(lastType)) {
                result.get(role).put(lastType, new ArrayList<SRData>());
            }

            result.get(role).get(lastType)
                    .add(new SRDataImplementation(owner, pointeds));
        } else {
            // no more pointed elements for this source ??? should not happen
        }
    }
}
