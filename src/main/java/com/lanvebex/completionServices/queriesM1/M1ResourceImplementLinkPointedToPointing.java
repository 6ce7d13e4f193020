/*
 * Collects the physicalids of connections that point at the given objects, using
 * M1NavigateSRPointedToPointing with roles chosen from the entity type and four deployment-rule
 * flags. References use only rule 1 (role 52). Instances union rules 2, 3 and 4 (roles 250, 251
 * and 50) into a HashSet, so duplicates across rules collapse. Each rule-4 hit is checked by type
 * through M1QueryAttributes. Unless its type mentions DELSysImplementLinksDiscipline, the hit is
 * replaced by what a role-4 then role-52 navigation finds. One navigator is reused throughout, so
 * each run() sees whichever role and input were set last.
 */
package com.lanvebex.completionServices.queriesM1;

import com.lanvebex.completion.service.CompletionServicesConstants;
import com.lanvebex.completionServices.queries.QueryAttributes;
import com.lanvebex.completionServices.queries.QueryException;
import com.lanvebex.completionServices.queries.ResourceImplementLinkPointedToPointing;
import com.lanvebex.i3dx.completion.api.SRData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import matrix.db.Context;

class M1ResourceImplementLinkPointedToPointing implements ResourceImplementLinkPointedToPointing {

    /**
     * Assigned by from(), which must be called before run() because run() hands this set to the
     * navigator.
     */
    private Set<String> _pointedInstances;
    private Context _m1context;
    private String _vaultPatternForSearch;

    M1ResourceImplementLinkPointedToPointing(Context m1context, boolean privateMode, String vault){
        this._m1context = m1context;
        this._vaultPatternForSearch = vault;
    }

    @Override
    public ResourceImplementLinkPointedToPointing from(Set<String> physicalids) {
        _pointedInstances = physicalids;
        return this;
    }

    @Override
    public Set<String> run(boolean[] deploymentRules, CompletionServicesConstants.EntityType lookFor) throws QueryException {

        // deploymentRules needs at least four entries, holding rule 1 to rule 4 in order. A
        // shorter array throws ArrayIndexOutOfBoundsException.
        boolean rule1 = deploymentRules[0];
        boolean rule2 = deploymentRules[1];
        boolean rule3 = deploymentRules[2];
        boolean rule4 = deploymentRules[3];

        M1NavigateSRPointedToPointing sr = new M1NavigateSRPointedToPointing(_m1context, 4, _vaultPatternForSearch);
        sr.setInput(_pointedInstances);

        Set<String> sourcePhysicalids = new HashSet<String>();

        // Any other entity type, or a reference lookup without rule 1, returns an empty set.
        if(lookFor.equals(CompletionServicesConstants.EntityType.reference) && rule1) { // SellectedResource + Reference1 + R1
            sr.setRole(52);
            for(SRData data : sr.run()) {
                sourcePhysicalids.add(data.getConnectionPhysicalid());
            }
        } else if(lookFor.equals(CompletionServicesConstants.EntityType.instance)) {
            if(rule2) { // SellectedResource + Instance + R2
                sr.setRole(250);
                for(SRData data : sr.run()) {
                    sourcePhysicalids.add(data.getConnectionPhysicalid());
                }
            }
            if(rule3) { // SellectedResource + Instance + R3
                sr.setRole(251);
                for(SRData data : sr.run()) {
                    sourcePhysicalids.add(data.getConnectionPhysicalid());
                }
            }
            if(rule4) { // SellectedResource + Instance + R4
                sr.setRole(50);
                for(SRData data : sr.run()) {
                    String instanceWithR4Physicalid = data.getConnectionPhysicalid();
                    // Hits without a connection physicalid are ignored.
                    if(instanceWithR4Physicalid != null) {
                        // Check if object pointing by instanceWithR4Physicalid, pointing class (Class are R4-pointed)
                        List<String> listS = new ArrayList<>();
                        listS.add("type");
                        M1QueryAttributes attributes = new M1QueryAttributes(_m1context, listS, _vaultPatternForSearch);
                        List<String> inputPhysicalid = new ArrayList<>();
                        inputPhysicalid.add(instanceWithR4Physicalid);
                        List<QueryAttributes.Result> results = attributes.fromBO(inputPhysicalid).run();
                        // With no type result, or a discipline type, the R4 instance itself is
                        // kept. Otherwise it is treated as pointing at a class.
                        if(results == null
                           || results.size() <= 0
                           || results.get(0).attributes.get("type").contains("DELSysImplementLinksDiscipline")){
                            sourcePhysicalids.add(instanceWithR4Physicalid);
                        } else { // Get the selected resources of this pointing Class
                            // The outer loop already holds the list returned by the earlier run(),
                            // so re-targeting sr here does not change what that loop iterates.
                            sr.setRole(4);
                            sr.setInput(Arrays.asList(instanceWithR4Physicalid));
                            for(SRData data2 : sr.run()) {
                                String pointedClassPhysicalid = data2.getConnectionPhysicalid();
                                if(pointedClassPhysicalid != null) {
                                    // Selected resource of Class 
                                    sr.setRole(52);
                                    sr.setInput(Arrays.asList(pointedClassPhysicalid));
                                    List<SRData> ls = sr.run();
                                    // When the role-52 lookup finds nothing, data keeps its
                                    // current value and that connection id is added instead. That
                                    // value is the outer R4 hit unless an earlier class in this
                                    // loop replaced it.
                                    if(ls != null && ls.size() > 0){
                                        data = ls.get(0);
                                    }
                                    sourcePhysicalids.add(data.getConnectionPhysicalid());
                                }
                            }
                        }
                    }
                }
            }
        }
        return sourcePhysicalids;
    }
}
