/*
 * Returns the connections that point at a start object through one link kind and also point at a
 * filter object through another. Each of the two lookups goes through an M1QueryFactory that the
 * class builds from the context, and each is selected by one of the two integer enum constants.
 * navigateOver intersects the two sets of connection ids.
 */
package com.lanvebex.completionServices.base;

import com.lanvebex.completionServices.queries.QueryException;
import com.lanvebex.completionServices.queries.QueryFactory;
import com.lanvebex.completionServices.queriesM1.M1QueryFactory;
import com.lanvebex.i3dx.completion.api.SRData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import matrix.db.Context;

public class PPR3DWKICompilStandaloneRepNavigator {
  private Context _ctx;
  private QueryFactory _queryFactory;
  /**
   * These enum values are handed to linkPointedToPointing to pick the link kind to follow; each
   * private query uses one of them.
   */
  private static final int SR_IsPublishedFromProcess_EnumValue = 591;
  private static final int DEL_IsFilteredBy_EnumValue = 361;

  public PPR3DWKICompilStandaloneRepNavigator(Context context) {
    _ctx = context;
    _queryFactory = new M1QueryFactory(context);
  }

  public List<String> navigateOver(String startPid, String filterPid)
      throws Exception {
    Set<String> resultPids = new HashSet<>();
    DebugTimer t0 = new DebugTimer(_ctx, 2, "queryPointingSRIsPublishedFromProcess", true);
    List<SRData> pointingPublishedResult = queryPointingSRIsPublishedFromProcess(startPid);
    t0.complete();
    DebugTimer t1 = new DebugTimer(_ctx, 2, "queryPointingSRDEL_IsFilteredBy", true);
    List<SRData> pointingDEL_IsFilteredByResult = queryPointingSRDEL_IsFilteredBy(filterPid);
    t1.complete();

    Set<String> pointingPublishedPids = new HashSet<>();
    pointingPublishedPids.addAll(pointingPublishedResult.stream().map((event)-> event.getConnectionPhysicalid()).collect(Collectors.toSet()));
    // Intersection of the two connection sets: with published {C1, C2} and filtered {C2, C3}, only
    // C2 is returned.
    for (SRData resultSRData : pointingDEL_IsFilteredByResult){
      String connectionPhysicalid = resultSRData.getConnectionPhysicalid();
      if(pointingPublishedPids.contains(connectionPhysicalid)){
        resultPids.add(connectionPhysicalid);
      }
    }

    // The list has no duplicates, and its order follows the HashSet rather than the query results.
    return new ArrayList<>(resultPids);
  }

  private List<SRData> queryPointingSRIsPublishedFromProcess(String startPid) throws QueryException {
    return _queryFactory.linkPointedToPointing(SR_IsPublishedFromProcess_EnumValue).from(Arrays.asList(startPid)).run();
  }

  private List<SRData> queryPointingSRDEL_IsFilteredBy(String filterPid) throws QueryException {
    return _queryFactory.linkPointedToPointing(DEL_IsFilteredBy_EnumValue).from(Arrays.asList(filterPid)).run();
  }

}
