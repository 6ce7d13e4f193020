/*
 * Resolves the objects pointed at by the given connections. M1NavigateSRPointingToPointed returns
 * hits grouped by role number, and run() picks the groups that match the entity type, the
 * constructor's role and the deployment rules. References take the single group for the chosen
 * role. Instances with role 51 take that group. With role 52 they add roles 250 and 251 under
 * rules 2 and 3. Under rule 4 they check each role-52 hit and climb through role-4 and role-50
 * navigations with M1NavigateSRPointingToPointedNoSets when the hit's lone path element is not
 * found as a relation. Paths that reach no role-50 hit are appended to the caller's
 * resourcesToResolve, so run() both returns hits and fills that list.
 */
package com.lanvebex.completionServices.queriesM1;

import com.lanvebex.completion.service.CompletionServicesConstants;
import com.lanvebex.completionServices.queries.QueryAttributes;
import com.lanvebex.completionServices.queries.QueryException;
import com.lanvebex.completionServices.queries.QueryFactory;
import com.lanvebex.completionServices.queries.ResourceImplementLinkPointingToPointed;
import com.lanvebex.i3dx.completion.api.SRData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import matrix.db.Context;

class M1ResourceImplementLinkPointingToPointed implements ResourceImplementLinkPointingToPointed {
    
    private int _role;
    private Collection<String> _connectionPhysicalids;
    private Context _m1context;
    private String _vaultPatternForSearch;

    M1ResourceImplementLinkPointingToPointed(Context m1context, QueryFactory.ImplementLinkRole role, boolean privateMode, String vault){
        this._m1context = m1context;
        // Source maps to role 52 and any other role to 51. This number is the map key read in
        // run().
        this._role = (role == QueryFactory.ImplementLinkRole.Source) ? 52 : 51;
        this._vaultPatternForSearch = vault;
    }

    @Override
    public ResourceImplementLinkPointingToPointed from(Collection<String> connectionPhysicalids) {
        // Must be called before run(), which passes this collection to the navigator.
        this._connectionPhysicalids = connectionPhysicalids;
        return this;
    }

    @Override
    public List<SRData> run(boolean[] deploymentRules, CompletionServicesConstants.EntityType lookFor, List<List<String>> resourcesToResolve) throws QueryException {

        // Needs at least four flags; indices 1 to 3 hold rules 2 to 4.
        boolean rule2 = deploymentRules[1];
        boolean rule3 = deploymentRules[2];
        boolean rule4 = deploymentRules[3];

        M1NavigateSRPointingToPointed sr = new M1NavigateSRPointingToPointed(_m1context, _vaultPatternForSearch, false);
        sr.setInput(_connectionPhysicalids);

        Map<Integer, List<SRData>> result = sr.run();
        List<SRData> relevantResults = new ArrayList<SRData>();

        if(lookFor.equals(CompletionServicesConstants.EntityType.reference)) {
            // This may be null when no hit has the role. It is then replaced by an empty list
            // before returning.
            relevantResults = result.get(_role);
        } else if(lookFor.equals(CompletionServicesConstants.EntityType.instance)) {
            if(_role == 51) { // CompletionSR + Instance + R5
                // getOrDefault avoids adding a null list when no hit has role 51.
                relevantResults.addAll(result.getOrDefault(_role, new ArrayList<SRData>()));
            } else if(_role == 52) {
                if(rule2) { // CompletionSR + Instance + R2
                    List<SRData> resultR2 = result.get(250);
                    if(resultR2 != null)
                        relevantResults.addAll(resultR2);
                }
                if(rule3) { // CompletionSR + Instance + R3
                    List<SRData> resultR3 = result.get(251);
                    if(resultR3 != null)
                        relevantResults.addAll(resultR3); 
                }
                if(rule4) { // CompletionSR + Instance + R4
                    // SR A32-R4-T1 (target 403)  => On veut que le 403
                    List<SRData> resultR4 = result.get(52);
                    if(resultR4 != null) {

                        for(SRData data : resultR4) {
                            List<String> ton402 = data.getPathElementPhysicalIds();
                            // Hits with a null or empty path are dropped. Paths of two or more
                            // elements are kept as they are.
                            if(ton402 != null && ton402.size() > 0) {
                                if(ton402.size() == 1){
                                    List<String> properties = new ArrayList<String>();
                                    properties.add("type");
                                    // An empty result means the single path element was not found
                                    // as a relation, which triggers the climb below.
                                    List<QueryAttributes.Result> r = new M1QueryAttributes(_m1context, properties, _vaultPatternForSearch).fromRelations(ton402).run();
                                    if(r == null || r.size() < 1){
                                        // Requête A11-R2-C2 pour récupérer les relations R2 de la SR
                                        M1NavigateSRPointingToPointedNoSets a11_r2 = new M1NavigateSRPointingToPointedNoSets(_m1context, 4, _vaultPatternForSearch);
                                        a11_r2.setRoleFilter(4);
                                        a11_r2.setInput(ton402);
                                        Map<Integer, List<SRData>> mapTon11 = a11_r2.run();
                                        // With no role-4 group the hit contributes nothing. When
                                        // the group is present, only the first role-4 hit's path
                                        // is followed.
                                        List<SRData> lon11 = mapTon11.get(4);
                                        if(lon11 != null){ // Si R4, on a ton11 => on continue à remonter.
                                            List<String> ton12 = lon11.get(0).getPathElementPhysicalIds();
                                            // Requête ton12-R4-C2 pour récupérer les R4 de l'instance
                                            M1NavigateSRPointingToPointedNoSets a12_r4 = new M1NavigateSRPointingToPointedNoSets(_m1context, 4, _vaultPatternForSearch);
                                            a12_r4.setRoleFilter(50);
                                            a12_r4.setInput(ton12);
                                            Map<Integer, List<SRData>> mapTon12 = a12_r4.run();
                                            List<SRData> lon12 = mapTon12.get(50);
                                            if(lon12 != null && lon12.size() > 0) { // Si on a R4, on a lon12 = l'instance !!!
                                                relevantResults.addAll(lon12);
                                            } else { // Sinon, on a la i924
                                                // The caller must pass a mutable list, which
                                                // receives this path for later resolution.
                                                resourcesToResolve.add(ton12);
                                            }
                                        }
                                    } else {
                                        relevantResults.add(data);
                                    }
                                } else {
                                    relevantResults.add(data);
                                }
                            }
                        }
                    }
                }
            }
        }
        
        if(relevantResults == null)
            return new ArrayList<SRData>();

        return relevantResults;
    }
}
