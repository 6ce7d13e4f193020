/*
 * Collects the objects reached in one connection hop from the references of a set of occurrences,
 * for the SourceToTarget direction. navigateOver splits each occurrence's alternating
 * reference/connection pid list. It then finds the connections attached to the references with
 * queryPointing, follows them to their other end with queryPointed, and keeps the ends that are a
 * single object. Last, it asks the minor-version query about those results and keeps one physical
 * id per major id, preferring a BSF one. Both private queries take their role from the direction
 * given at construction.
 */
package com.lanvebex.completionServices.base;

import com.lanvebex.completionServices.queries.QueryException;
import com.lanvebex.completionServices.queries.QueryFactory;
import com.lanvebex.completionServices.queries.QueryFactory.Direction;
import com.lanvebex.completionServices.queries.QueryFactory.ImplementLinkRole;
import com.lanvebex.completionServices.queries.QueryReferencesWithSeveralMinorVersions;
import com.lanvebex.i3dx.completion.api.Occurrence;
import com.lanvebex.i3dx.completion.api.SRData;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;

public class MaterializationNavigator {
  private Direction _dir;
  private Context _ctx;
  private QueryFactory _queryFactory;

  public MaterializationNavigator(QueryFactory queryFactory, Context context, Direction dir) {
    _dir = dir;
    _ctx = context;
    _queryFactory = queryFactory;
  }

  public Set<String> navigateOver(Collection<Occurrence> occurrenceList)
      throws QueryException {
    Set<String> leafPids = new HashSet<>();
    Set<String> interPids = new HashSet<>();
    Set<String> results = new HashSet<>();

    /*
    Retrieve ref. objects and conn. based on elemPids supposing that first element is a ref.
    and that there is connection in between 2 ref. objects
     */
    for (Occurrence occ : occurrenceList) {

      List<String> elemPids = occ.getElementPids();
      // Each occurrence must alternate reference and connection ids, starting and ending on a
      // reference, so its length is odd; an even length, zero included, aborts the whole call with
      // InvalidParameterException.
      if (elemPids.size() % 2 != 1) {
        throw new InvalidParameterException();
      }
      // Example: [R0, C1, R2] puts C1 in interPids and R0 in leafPids, and the line after the loop
      // adds R2, so every even index ends up as a leaf.
      for (int i = 1; i < elemPids.size(); i += 2 ) {
        interPids.add(elemPids.get(i));
        leafPids.add(elemPids.get(i-1));

      }
      leafPids.add(elemPids.get(elemPids.size() - 1));
    }

    // Every valid occurrence adds at least one pid, so this empty case only arises for an empty
    // occurrence list.
    if (leafPids.isEmpty()) {
      return new HashSet<>();
    }
    List<Set<String>> stepPids = new ArrayList<>();

    // The loop below runs once per entry of stepPids, so it makes exactly one pass for
    // SourceToTarget and none for any other direction; in that case results stays empty and the
    // method returns an empty set.
    if (_dir == Direction.SourceToTarget) {
      stepPids.add(leafPids);
    }

    int j = 0;
    while (j < stepPids.size()){
      List<List<String>> pathList = new ArrayList<>();
      DebugTimer t0 = new DebugTimer(_ctx, 2, "retrieve ref/Connexion pattern", true);
      DebugTimer t1 = new DebugTimer(_ctx, 2, "navigate throught cnx", true);
      List<SRData> resultPointedToPointing = queryPointing(leafPids);
      t1.complete();
      Set<String> pointedCnxPids = new HashSet<>();
      for (SRData resultSRData : resultPointedToPointing) {
        pointedCnxPids.add(resultSRData.getConnectionPhysicalid());
      }
      DebugTimer t3 = new DebugTimer(_ctx, 2, "Query ImplementLink paths", true);
      List<SRData> resultPointingToPointed = queryPointed(pointedCnxPids);
      t3.complete();
      /*
        if more than 1 pid is found in pathElemPhysicalIds then it means cnx does not point to a ref pid so adding it to pathList
        if not then add pid to results
       */
      for (SRData resultSRData : resultPointingToPointed) {
        List<String> pathElemPhysicalIds = resultSRData.getPathElementPhysicalIds();
        // A single-element path means the connection lands directly on one object, and that
        // object's pid becomes a result.
        if (pathElemPhysicalIds.size() > 1) {
          pathList.add(pathElemPhysicalIds.subList(0, pathElemPhysicalIds.size()));
        } else {
          results.add(pathElemPhysicalIds.get(0));
        }
      }
      t0.complete();
      j++;
    }

    //Keep a single result per major id, preferring the BSF one
    if (_dir == Direction.SourceToTarget ) {
      List<QueryReferencesWithSeveralMinorVersions.Result> QueryReferencesWithSeveralMinorVersionsResult = _queryFactory.QueryReferencesWithSeveralMinorVersions().from(results).run();

      Map<String,String> majorToPhysical = new HashMap<>();
      List<String> pidToRemove = new ArrayList<>();
      List<String> allPids = new ArrayList<>();
      for (QueryReferencesWithSeveralMinorVersions.Result result : QueryReferencesWithSeveralMinorVersionsResult) {
        String majorid = result.majorid;
        String physicalid = result.physicalid;
        boolean isbsf = result.isbsf;
        allPids.add(physicalid);
        // The first physical id seen for a major id is kept unless a later one is flagged BSF,
        // which replaces it; with several BSF entries the last wins. Example: major M with P1 (not
        // BSF) then P2 (BSF) maps M to P2, so P1 is removed below.
        if (!majorToPhysical.containsKey(majorid) || isbsf) {
          majorToPhysical.put(majorid, physicalid);
        }
      }
      // Only pids returned by the version query can be removed; results the query does not return
      // are left in place.
      for (String pid : allPids) {
        if (!majorToPhysical.containsValue(pid)) {
          pidToRemove.add(pid);
        }
      }
      for (String pid : pidToRemove) {
        results.remove(pid);
      }
    }
    return results;
  }

  private List<SRData> queryPointing(Set<String> physicalIds) throws QueryException {
    // The pointing query uses Source for SourceToTarget and Target otherwise, and queryPointed
    // uses the opposite role, so together they go from a leaf across a connection to its other
    // end.
    ImplementLinkRole role = (_dir == Direction.SourceToTarget) ? ImplementLinkRole.Source : ImplementLinkRole.Target;
    return _queryFactory
        .MaterializationPointedToPointing(role)
        .from(physicalIds).run();
  }

  private List<SRData> queryPointed(Set<String> physicalIds) throws QueryException {
    ImplementLinkRole role = (_dir == Direction.SourceToTarget) ? ImplementLinkRole.Target : ImplementLinkRole.Source;
    return _queryFactory
        .MaterializationPointingToPointed(role)
        .from(physicalIds).run();
  }

}
