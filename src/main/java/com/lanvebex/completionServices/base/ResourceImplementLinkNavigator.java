/*
 * Turns occurrence paths into two result path sets by following implement-link connections:
 * references first, occurrences second. navigateOver splits each path into reference ids and
 * instance ids, and with leaf-only mode it also collects the leaf and the id just before it. It
 * then queues a filter/from pattern for each requested entity type. Each pattern takes two hops:
 * queryPointing finds link ids from the "from" ids, and queryPointed resolves the paths at the far
 * end of those links. The direction given at construction picks which QueryFactory query each hop
 * uses, and the copied navMode flags choose the patterns and are passed on to the queries.
 */
package com.lanvebex.completionServices.base;

import com.lanvebex.completion.service.CompletionServicesConstants;
import com.lanvebex.completionServices.queries.QueryException;
import com.lanvebex.completionServices.queries.QueryFactory;
import com.lanvebex.i3dx.completion.api.Occurrence;
import com.lanvebex.i3dx.completion.api.SRData;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import matrix.db.Context;

/**
 *         Implements the navigation over Cadref + Cadref/Resource + Cadoccur/<br/>
 *         Filtering possible on only leaf paths
 * 
 */
public class ResourceImplementLinkNavigator {

	private QueryFactory.Direction _dir ;
	private Context _ctx ;
	private QueryFactory _queryFactory ;
	/**
	 * Four flags, read in navigateOver in this order: reference, occurrence,
	 * occurrence/port/occurrence and port navigation.
	 */
	private boolean[] _navMode = new boolean[4];
	private boolean _onLeafOnly ;
		
	public ResourceImplementLinkNavigator(QueryFactory queryFactory,Context ctx,QueryFactory.Direction direction,boolean[] navMode,boolean onLeafOnly) {
		_dir = direction ;
		_ctx = ctx ;
		_queryFactory = queryFactory ;
		// Exactly four flags are copied, so later changes to the caller's array have no effect
		// here; an array shorter than four makes arraycopy throw an IndexOutOfBoundsException.
		System.arraycopy(navMode, 0, _navMode, 0, 4);
		_onLeafOnly = onLeafOnly ;
	}
	
	/**
	 * The returned list always has two entries: index 0 holds reference paths and index 1 holds
	 * occurrence paths.
	 */
	public List<PathSet> navigateOver(Collection<Occurrence> occurrences) throws QueryException {
		
		List<PathSet> results = new ArrayList<PathSet>();
		
		boolean    nxReferenceNav    = _navMode[0];
		boolean    nxOccurenceNav    = _navMode[1];
		boolean    nxOccPortOccNav   = _navMode[2];
		boolean    nxPortNav         = _navMode[3];
		
		Set<String> extractedReferencePIds = new HashSet<String>();
		Set<String> extractedInstancePIds  = new HashSet<String>();
		
		Set<String> leafPIds            = new HashSet<String>();
		Set<String> leafPrecelPIds      = new HashSet<String>();
		
		for(Occurrence occurrence:occurrences)
		{
			List<String> pids = occurrence.getElementPids();
			int pathSize      = pids.size();
			// Paths must alternate reference, instance, ..., reference, so their length is odd; an
			// empty or even-length path throws.
			if((pathSize%2)!=1) throw new InvalidParameterException();	//Not supported at this stage
			
			// For a single-element path there is no preceding instance, so only the leaf is
			// recorded.
			if(_onLeafOnly) {
				if(pathSize > 1) {
					leafPrecelPIds.add(pids.get(pathSize-2));
				}
				leafPIds.add(pids.get(pathSize-1));
			}
			
			
			// Example: [R0,I1,R2,I3,R4] gives ii=1 -> I1,R0 and ii=3 -> I3,R2, so instances
			// {I1,I3} and references {R0,R2}.
			for(int ii=1; ii<pathSize;ii+=2)
			{
				// istances under odd
				String pid = pids.get(ii);
				extractedInstancePIds.add(pid);
				
				//references under even
				pid = pids.get(ii-1);
				extractedReferencePIds.add(pid);
			}
			
			// The loop only reaches index ii-1, so the last reference (R4 in the example) is added
			// here.
			String pid = pids.get(pathSize-1);
			extractedReferencePIds.add(pid);
			
		}
		

		// Every path adds at least one reference, so this happens only for an empty collection;
		// two empty sets keep the usual result shape.
		if(extractedInstancePIds.isEmpty() && extractedReferencePIds.isEmpty()) {
			results.add(new PathSet(new ArrayList<byte[]>()));
			results.add(new PathSet(new ArrayList<byte[]>()));
			return results;
		}
			
		
		List<List<String>> refPIdListsRes = new ArrayList<List<String>>();
		List<List<String>> occPIdListsRes = new ArrayList<List<String>>();
		
		// Each pattern is a [filter, from] pair, and queryPatType holds its entity type at the
		// same index.
		List<List<Set<String>>> queryPatterns = new ArrayList<List<Set<String>>>();
		List<CompletionServicesConstants.EntityType> queryPatType  = new ArrayList<CompletionServicesConstants.EntityType>();
		
		// The instance pattern is queued before the reference pattern; in leaf-only mode only the
		// "from" side narrows to leaf ids, while the filter keeps the full set.
		if( nxReferenceNav && (nxOccurenceNav || nxPortNav || nxOccPortOccNav) ) {
			
			queryPatType.add(CompletionServicesConstants.EntityType.instance);
			queryPatType.add(CompletionServicesConstants.EntityType.reference);
			
			if(_onLeafOnly) {
				queryPatterns.add(Arrays.asList(extractedInstancePIds, leafPrecelPIds));
				queryPatterns.add(Arrays.asList(extractedReferencePIds, leafPIds));
			}
			else {
				queryPatterns.add(Arrays.asList(extractedInstancePIds, extractedInstancePIds));
				queryPatterns.add(Arrays.asList(extractedReferencePIds, extractedReferencePIds));
			}
		}
		else if(nxOccurenceNav || nxPortNav || nxOccPortOccNav) {
			queryPatType.add(CompletionServicesConstants.EntityType.instance);
			if(_onLeafOnly)
				queryPatterns.add(Arrays.asList(extractedInstancePIds, leafPrecelPIds));
			else
				queryPatterns.add(Arrays.asList(extractedInstancePIds, extractedInstancePIds));
			
		}
		else if(nxReferenceNav) {
			queryPatType.add(CompletionServicesConstants.EntityType.reference);
			if(_onLeafOnly)	
				queryPatterns.add(Arrays.asList(extractedReferencePIds, leafPIds));
			else
				queryPatterns.add(Arrays.asList(extractedReferencePIds, extractedReferencePIds));
			
		}
		
		for(int ii=0; ii<queryPatterns.size(); ii++) {
			
			boolean doRef = false ;
			

			DebugTimer patternTimer = null ;	
			if(queryPatType.get(ii).equals(CompletionServicesConstants.EntityType.reference)) {
				if(!nxReferenceNav) 
					continue;
				doRef = true ;
				
				patternTimer = new DebugTimer(_ctx, 2, "retrieve ref/ref pattern",true);
			}
			else {
				if( !nxOccurenceNav && !nxPortNav && !nxOccPortOccNav) 
					continue;
				
				patternTimer = new DebugTimer(_ctx, 2, "retrieve occ/occ and/or Occ/Port/Occ pattern",true);
			}
			
			//Filter and From sets
			Set<String> queryFilter = queryPatterns.get(ii).get(0);
			Set<String> queryFrom   = queryPatterns.get(ii).get(1);
			
			// An empty "from" set runs no query, for example leaf-only with single-element paths
			// leaves leafPrecelPIds empty.
			if(!queryFrom.isEmpty()) {
	
				DebugTimer timer = new DebugTimer(_ctx, 2, "Query ResourceImplementLink connections", true);
				
				Set<String> linksPIdsL = queryPointing(queryFrom,queryFilter,queryPatType.get(ii),doRef);
				
				timer.complete();
				
				timer = new DebugTimer(_ctx, 2, "Query ImplementLink paths", true);
				
				List<SRData> srDataList = new ArrayList<SRData>();
				List<List<String>> leafPathPIds = new ArrayList<List<String>>();
				
				if(linksPIdsL.size() > 0 ) {
					// In the TargetToSource direction queryPointed fills leafPathPIds; in the
					// other direction that branch does not receive the list, so it stays empty.
					List<SRData> irDataList = queryPointed(linksPIdsL,queryPatType.get(ii),leafPathPIds);
					srDataList.addAll(irDataList);
				}
				
				timer.complete();
				
				if(queryPatType.get(ii).equals(CompletionServicesConstants.EntityType.reference)) {
					for(SRData srData:srDataList) {
						List<String> pathPIds = srData.getPathElementPhysicalIds();
						
						if(nxReferenceNav) {
							// Only the first id of each path is kept, as a subList view of that
							// path.
							refPIdListsRes.add(pathPIds.subList(0,1));
						}
					}	
				}
				else {
					if(nxOccurenceNav || nxPortNav || nxOccPortOccNav) {
						for(SRData srData:srDataList) {
							List<String> pathPIds = srData.getPathElementPhysicalIds();
							occPIdListsRes.add(pathPIds);
						}	
							
						for(List<String> leafPath:leafPathPIds) {
							int lpSize = leafPath.size();
							// The last two ids are dropped, so [A,B,C,D] gives [A,B], and paths of
							// length two or less are skipped.
							if(lpSize > 2) {
								leafPath = leafPath.subList(0, lpSize-2);
								if(leafPath.size() > 0) occPIdListsRes.add(leafPath);
							}
						}
					}
				}
				patternTimer.complete();
			}
		}
		
		// The reference set must be added first to match the index order described above.
		results.add(Utils.buildPathSet(refPIdListsRes));
		results.add(Utils.buildPathSet(occPIdListsRes));

		return results;
		
	}

	/**
	 * TargetToSource: finds implement links of the resource connection types whose target is in
	 * queryFrom, and keeps a link only when every id on its path is in queryFilter. Otherwise the
	 * pointing query is delegated with the nav flags and the entity type.
	 */
	private Set<String> queryPointing(Set<String> queryFrom,Set<String> queryFilter,CompletionServicesConstants.EntityType queryPatType,boolean doRef) throws QueryException {
	
		
		List<SRData> irDataListL = new ArrayList<SRData>();

		if(_dir == QueryFactory.Direction.TargetToSource)
		{
			irDataListL = _queryFactory.implementLinkPointedToPointing(QueryFactory.ImplementLinkRole.Target)
			                                          .from(queryFrom)
			                                          .setOwnerType(CompletionServicesConstants.IMPLEMENTLINK_RSC_CNX_TYPES)
			                                          .run();
			Set<String> linksPIdsL = new HashSet<String>();
			for(SRData srData:irDataListL)
			{
				List<String> pathPhysIds = srData.getPathElementPhysicalIds();
				// Example: with filter {I1,I3}, a path [I1,I5] is rejected because I5 is missing.
				if(queryFilter.containsAll(pathPhysIds)) linksPIdsL.add(srData.getConnectionPhysicalid());
			}
			return linksPIdsL;
		}
		else
		{
			return _queryFactory.resourceImplementLinkPointedToPointing().from(queryFrom).run(_navMode,queryPatType);
		}
		
	}

	/**
	 * The second hop resolves each link id to its paths, with the link role reversed according to
	 * the navigation direction.
	 */
	private List<SRData> queryPointed(Set<String> linksPIdsL,CompletionServicesConstants.EntityType queryPatType, List<List<String>> leafPathPIds) throws QueryException
	{
		if(_dir == QueryFactory.Direction.TargetToSource) {
			
			return _queryFactory.resourceImplementLinkPointingToPointed(QueryFactory.ImplementLinkRole.Source)
			                             .from(linksPIdsL)
			                             .run(_navMode,queryPatType,leafPathPIds);
		}
		else
		{
			return _queryFactory.implementLinkPointingToPointed(QueryFactory.ImplementLinkRole.Target,false).from(linksPIdsL).run();

		}
	}
}
