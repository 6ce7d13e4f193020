/*
 * Finds candidate-resource paths reachable from the references of a set of occurrences, for the
 * SourceToTarget direction. navigateOver collects every even-index pid as a leaf and asks
 * queryCandidateResourceLink for the pointed pids grouped by link type. It then follows each
 * non-empty group with queryPointed and sorts the returned paths by type and by the two _navMode
 * flags. It returns exactly two PathSets, scope paths first and link paths second.
 */
package com.lanvebex.completionServices.base;

import com.lanvebex.completionServices.queries.QueryException;
import com.lanvebex.completionServices.queries.QueryFactory;
import com.lanvebex.completionServices.queries.QueryFactory.Direction;
import com.lanvebex.i3dx.completion.api.Occurrence;
import com.lanvebex.i3dx.completion.api.SRData;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;

public class NewCandidateResourceNavigator {
  private  Direction _dir;
  private QueryFactory _queryFactory;
  private Context _ctx;
  /**
   * _navMode[0] enables scope-link paths and _navMode[1] candidate-resource-link paths; the array
   * is also passed to both queries and needs at least two entries.
   */
  private boolean[] _navMode;

  public NewCandidateResourceNavigator(QueryFactory queryFactory, Context context, Direction dir, boolean[] navMode) {
    _dir = dir;
    _queryFactory = queryFactory;
    _ctx = context;
    _navMode = navMode;
  }

  public List<PathSet> navigateOver(Collection<Occurrence> occurrenceList)
      throws QueryException {
    List<PathSet> results = new ArrayList<>();
    boolean navigateOverScope = _navMode[0];
    boolean navigateOverLink = _navMode[1];
    Set<String> leafPids = new HashSet<>();
    Set<String> scopePids = new HashSet<>();

    for (Occurrence occ : occurrenceList) {
      List<String> elemPids = occ.getElementPids();
      // An odd length is required, as in the other navigators; indexes 0, 2, 4, ... become leaves,
      // so [R0, C1, R2] gives leaves R0 and R2.
      if (elemPids.size() % 2 != 1) {
        throw new InvalidParameterException();
      }
      for (int i = 0; i < elemPids.size(); i+=2 ) {
        leafPids.add(elemPids.get(i));
      }
      scopePids.add(elemPids.get(elemPids.size() - 1));
    }

    // Only an empty occurrence list gets here; two empty PathSets keep the same two-slot shape
    // that callers index into.
    if (leafPids.isEmpty()) {
      results.add(new PathSet(new ArrayList<>()));
      results.add(new PathSet(new ArrayList<>()));
      return results;
    }
    List<List<String>> scopePaths = new ArrayList<>();
    List<List<String>> linkPaths = new ArrayList<>();

    if (_dir == Direction.SourceToTarget) {
      DebugTimer t0 = new DebugTimer(_ctx, 2, "get candidate resource link", true);
      Map<String, Set<String>> matchingByType = queryCandidateResourceLink(leafPids);
      t0.complete();

      // Each key is a link type name; a type with no pointed pids is skipped without a query.
      for (Map.Entry<String, Set<String>> entry : matchingByType.entrySet()) {
        Set<String> pointedPids = entry.getValue();
        String type = entry.getKey();
        if (pointedPids.isEmpty()) {
          continue;
        }
        DebugTimer t1 = new DebugTimer(_ctx, 2, "get pointed objects by candidate resource link/scope link", true);
        List<SRData> resultPointingToPointed = queryPointed(pointedPids);
        t1.complete();

        /*
         candidate resource links go to linkPaths,
         scope links go to scopePaths only when they point to a single object
        */

        for (SRData resultSRData : resultPointingToPointed) {
          List<String> pathElemPhysicalIds = resultSRData.getPathElementPhysicalIds();
          // Example: a scope link whose pointed path is [X] adds [X] to scopePaths, while a scope
          // path of two or more elements is dropped; candidate-resource-link paths are kept at any
          // length.
          if (navigateOverLink && type.equals("CandidateResourceLink") ){
            linkPaths.add(pathElemPhysicalIds);
          } else if (navigateOverScope && type.equals("CandidateResourceScopeLink") && pathElemPhysicalIds.size() == 1){
            scopePaths.add(pathElemPhysicalIds);
          }
        }
      }

    }

    // Slot 0 holds scope paths and slot 1 link paths; for a direction other than SourceToTarget,
    // both are empty.
    results.add(Utils.buildPathSet(scopePaths));
    results.add(Utils.buildPathSet(linkPaths));

    return results;
  }

  private Map<String, Set<String>> queryCandidateResourceLink(Set<String> physicalIds) throws QueryException {
    return _queryFactory.GetCandidateResourceLink().run(physicalIds, _navMode);
  }

  private List<SRData> queryPointed(Set<String> physicalIds) throws QueryException {
    return _queryFactory
        .CandidateResourceLinkPointingToPointed()
        .from(physicalIds).run(_navMode);
  }

}
