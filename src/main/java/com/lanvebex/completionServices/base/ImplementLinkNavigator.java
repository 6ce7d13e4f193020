/*
 * Finds the implement-link paths attached to the elements of a set of occurrence paths and returns
 * them as two PathSets. navigateOver first splits each path into three pid sets: its even
 * positions, its odd positions and its last element. It can then drop the branch under
 * DetailedFasten references and runs up to two query passes. An instance pass adds its paths to
 * the second PathSet, and a reference pass indexes its paths by one end element for the first. The
 * direction and four navigation flags given at construction pick the link roles and which passes
 * run, and the instance pass also fills a map kept across calls and read through
 * getMapInstToPathOfInstance.
 */
package com.lanvebex.completionServices.base;

import com.lanvebex.completion.service.CompletionServicesConstants.EntityType;
import com.lanvebex.completionServices.queries.QueryAttributes;
import com.lanvebex.completionServices.queries.QueryException;
import com.lanvebex.completionServices.queries.QueryFactory;
import com.lanvebex.completionServices.queries.QueryFactory.Direction;
import com.lanvebex.completionServices.queries.QueryFactory.ImplementLinkRole;
import com.lanvebex.completionServices.queries.QueryParents;
import com.lanvebex.completionServices.queries.QueryReferences;
import com.lanvebex.completionServices.queries.QueryReferencesWithSeveralMinorVersions;
import com.lanvebex.i3dx.completion.api.Occurrence;
import com.lanvebex.i3dx.completion.api.SRData;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import matrix.db.Context;

public class ImplementLinkNavigator {
	private Direction _dir;
	private Context _ctx;
	private QueryFactory _queryFactory;
	/**
	 * Four flags read by index in navigateOver: 0 ref/ref, 1 root ref to target ref, 2 instance, 3
	 * occurrence instance.
	 */
	private boolean[] _navMode = new boolean[4];
	private boolean _srOnInstance;
	private boolean _onLeafOnly;
	private boolean _MBOMPartialScope;
	/**
	 * Connection physical id to the path of that link, filled only in the instance pass when
	 * _srOnInstance is set; it is never cleared, so it builds up over calls to navigateOver and a
	 * repeated connection id keeps its latest path.
	 */
	private Map<String, List<String>> _mapInstToPathOfInstance = new HashMap<String, List<String>>();
	private boolean _navigationFromMBOMToEBOM;
	private boolean _navigationFromEBOMToMBOM;

	public ImplementLinkNavigator(QueryFactory queryFactory, Context ctx, Direction direction, boolean[] navMode, boolean srOnInstance, boolean onLeafOnly, boolean MBOMPartialScope, boolean navigationFromMBOMToEBOM, boolean navigationFromEBOMToMBOM){
		_dir = direction;
		_ctx = ctx;
		_queryFactory = queryFactory;
		// Copies exactly four flags, so later changes to the caller's array have no effect; a
		// shorter array makes arraycopy throw IndexOutOfBoundsException and a null one
		// NullPointerException.
		System.arraycopy(navMode, 0, _navMode, 0, 4);
		_srOnInstance = srOnInstance;
		_onLeafOnly = onLeafOnly;
		_MBOMPartialScope = MBOMPartialScope;
		_navigationFromMBOMToEBOM = navigationFromMBOMToEBOM;
		_navigationFromEBOMToMBOM = navigationFromEBOMToMBOM;
	}

	public ImplementLinkNavigator(QueryFactory queryFactory, Context ctx, Direction direction, boolean[] navMode, boolean srOnInstance, boolean onLeafOnly, boolean MBOMPartialScope){
		// Both BOM navigation flags default to false, which turns off the DetailedFasten filtering
		// in navigateOver.
		this(queryFactory, ctx, direction, navMode, srOnInstance, onLeafOnly, MBOMPartialScope, false, false);
	}
	
	/**
	 * Returns exactly two PathSets: index 0 holds the reference-pass paths left after version and
	 * direct-link filtering, index 1 the instance-pass paths plus single-element pointing SR
	 * paths. Throws InvalidParameterException on any path of even length, an empty one included.
	 */
	public List<PathSet> navigateOver(Collection<Occurrence> in) throws QueryException {
		List<PathSet> out = new ArrayList<PathSet>();
		
		boolean navigateRefRef = _navMode[0];
		boolean navigateRootRefToTargetRef = _navMode[1];
		boolean navigateInst = _navMode[2];
		boolean navigateOccInst = _navMode[3];

		Set<String> fromPidsReferences = new HashSet<String>();
		Set<String> toPidsReferences = new HashSet<String>();
		Set<String> toPidsInstances = new HashSet<String>();

		// Detect first/last elem of paths
		Set<String> rootElemRefPids = new HashSet<String>();
		Set<String> globalPids = new HashSet<String>();
		Set<String> lastInstElemPids = new HashSet<String>();

		for (Occurrence occ : in){
			List<String> path = occ.getElementPids();
			int l = path.size();
			// Only lengths 1, 3, 5 and so on pass; for [A, B, C], B goes into toPidsReferences and
			// A and C into fromPidsReferences, and with _onLeafOnly B is also kept as the leaf's
			// parent and C as the leaf.
			if (l % 2 != 1) {
				throw new InvalidParameterException();
			}
			
			if (_onLeafOnly) {
				// Get immediate parent of 3D elem
				if (l > 1) {
					// Skipped for a one-element path, which has nothing before the leaf.
					lastInstElemPids.add(path.get(l - 2));
				}
				
				// Get 3D elem
				toPidsInstances.add(path.get(l - 1));
			}

			//Let's collect all references
			for (int idx = 1; idx < l; idx += 2){
				toPidsReferences.add(path.get(idx));
				fromPidsReferences.add(path.get(idx - 1));
			}
			
			// The last element sits at an even index the loop above never reaches as idx - 1, so
			// it is added here.
			fromPidsReferences.add(path.get(l - 1));
		}

		// Filled before the DetailedFasten filtering below, so globalPids keeps the pids that
		// filtering removes.
		globalPids.addAll(fromPidsReferences);
		globalPids.addAll(toPidsReferences);
		
		// Filter out references under DetailedFasten from refRef navigation
		if (_navigationFromMBOMToEBOM) {
			DebugTimer dt0 = new DebugTimer(_ctx, 2, "Remove instances and references under DetailedFasten", true);
			List<String> attributes = new ArrayList<>();
			attributes.add("type");
			DebugTimer dt = new DebugTimer(_ctx, 2, "Query type for each reference in order to get the detailedFasten", true);
			// Reads the type of every even-position pid and last element; only these are checked
			// as DetailedFasten references in the walk below.
			List<QueryAttributes.Result> resultFromRef = _queryFactory.QueryAttributes(attributes).fromBO(fromPidsReferences).run();
			dt.complete();
			Set<String> detailedFastenRefPids = new HashSet<>();
			Set<String> instancesToFilterOut = new HashSet<>();
			Set<String> refsToFilterOut = new HashSet<>();
			for (QueryAttributes.Result res : resultFromRef) {
				// Exact, case-sensitive match on the type value.
				if (res.attributes.get("type").equals("DetailedFasten")) {
					detailedFastenRefPids.add(res.physicalid);
				}
			}
			if (!detailedFastenRefPids.isEmpty()) {
				for (Occurrence occ : in){
					List<String> path = occ.getElementPids();
					int l = path.size();
					// Walks from the leaf side toward the root, root included, and stops at the
					// first DetailedFasten reference. Only the instance and reference directly under
					// it are filtered for that path, and l - 3 keeps idx + 2 inside the path.
					for (int idx = l - 3; idx>=0; idx-=2) {
						String ref = path.get(idx);
						String tempInst = path.get(idx + 1);
						String nextRef = path.get(idx + 2);
						if (detailedFastenRefPids.contains(ref)) {
							instancesToFilterOut.add(tempInst);
							refsToFilterOut.add(nextRef);
							break;
						}
					}
				}
				// Removes, per path, the element and reference right below its first
				// DetailedFasten reference seen from the leaf side; e.g. for [R0, I1, R2, I3, R4]
				// with R2 a DetailedFasten, I3 and R4 are dropped.
				toPidsReferences.removeAll(instancesToFilterOut);
				fromPidsReferences.removeAll(refsToFilterOut);
			}
			dt0.complete();
		}
		
		// Return if no inst to start because there will be no paths
		if (toPidsReferences.isEmpty() && fromPidsReferences.isEmpty()) {
			// Two empty PathSets keep the same two-entry shape as the normal return.
			out.add(new PathSet(new ArrayList<>()));
			out.add(new PathSet(new ArrayList<>()));
			return out;
		}
		
		// --------------------------------

		List<List<Set<String>>> queryParams = new ArrayList<List<Set<String>>>();

		// Entry 0 is the instance pass and entry 1 the reference pass, each holding [fromPids,
		// toPids]; without _onLeafOnly the instance pass uses the same set object for both.
		if (_onLeafOnly) {
			// From Inst(s) or OccI to Inst(s)
			queryParams.add(Arrays.asList(toPidsReferences, lastInstElemPids));

			// From Occurrences to Inst
			queryParams.add(Arrays.asList(globalPids, toPidsInstances));
		} else {
			// From Inst(s) or OccI to Inst(s)
			queryParams.add(Arrays.asList(toPidsReferences, toPidsReferences));
			
			// From Occurrences to References
			queryParams.add(Arrays.asList(globalPids, fromPidsReferences));
		}

		// --------------------------------
		// Navigate to find paths and directly connected references for all instance on path
		List<List<String>> flatPaths = new ArrayList<List<String>>();
		// Reference-pass paths keyed by one end element; keys are removed later by the version and
		// direct-link filtering before the first PathSet is built.
		Map<String, List<String>> indexedPaths = new HashMap<String, List<String>>();
		Set<String> lastObjPidsToRemove = new HashSet<String>();
		// Ref/Ref + Ref/OccToRef
		List<String> firstElems = new ArrayList<String>();

		// Indexed by queryParams position, so the two lists must stay in the same order.
		EntityType eTypes[] = new EntityType[]{EntityType.instance, EntityType.reference};

		// Iterate on instance to instance then occurrence to instance
		for (int i = 0; i < queryParams.size(); i++){
			DebugTimer dt2;
			if (eTypes[i] == EntityType.reference) {
				// The reference pass runs only if mode 0 or 1 is on, the instance pass only if
				// mode 2 or 3 is on.
				if (!navigateRefRef && !navigateRootRefToTargetRef) continue;
				dt2 = new DebugTimer(_ctx, 2, "retrieve ref/ref pattern or/and ref/occ/ref pattern", true);
			} else {
				if (!navigateInst && !navigateOccInst) continue;
				dt2 = new DebugTimer(_ctx, 2, "retrieve inst/occ or occ/occ pattern", true);
			}

			Set<String> fromPids = queryParams.get(i).get(0);
			Set<String> toPids = queryParams.get(i).get(1);
			
			if (toPids.isEmpty())
				continue;
			
			List<SRData> paths = new ArrayList<SRData>();
			Set<String> pointingSRPids = new HashSet<>();
			// With SR on instance, SourceToTarget yields full link paths directly, while
			// TargetToSource yields only connection ids, which become single-element paths further
			// down.
			if (eTypes[i] == EntityType.instance && _srOnInstance) {		
				if (_dir == Direction.SourceToTarget){
					DebugTimer dt3 = new DebugTimer(_ctx, 2, "Query pointed SRs of SR on instance", true);
					paths = queryPointedSROnInstance(toPids);
					dt3.complete();
				} else{
					DebugTimer dt3 = new DebugTimer(_ctx, 2, "Query pointing SRs of SR on instance", true);
					pointingSRPids = queryPointingSROnInstance(toPids, fromPids);
					dt3.complete();
				}
			} else {
				DebugTimer dt3 = new DebugTimer(_ctx, 2, "Query ImplementLink connections", true);

				// Queries from toPids and keeps only links whose every path element lies in
				// fromPids.
				List<SRData> srData = queryPointing(toPids, fromPids, Arrays.asList("DELFmiProcessImplementCnx", "MfgProductionPlanning"));

				if (eTypes[i] == EntityType.reference &&
					_dir == Direction.TargetToSource &&
					!navigateRefRef &&
					navigateRootRefToTargetRef) {
					
					// With that limit case, we can have paths with only one reference so we have to remove them to have correct computed path
					List<SRData> srDataFiltered = new ArrayList<SRData>();
					
					for (SRData sr : srData) {
						if (sr.getPathElementPhysicalIds().size() > 1) {
							srDataFiltered.add(sr);
						}
					}
					
					srData.clear();
					srData.addAll(srDataFiltered);
				}
				
				// Duplicate connection ids collapse in the set, so each connection's path is
				// queried once.
				Set<String> compPids = srData.stream().map( r -> r.getConnectionPhysicalid()).collect(Collectors.toSet());
				
				dt3.complete();
				
				DebugTimer dt2_0 = new DebugTimer(_ctx, 2, "Query ImplementLink paths", true);
				paths = queryPointed(compPids);
				dt2_0.complete();
				
				// In partial scope, also query the links of the targets not reached by the connections found
				if (_MBOMPartialScope) {
					// Removes each target that ends a found link path, then queries the rest
					// directly; e.g. with toPids {T1, T2} and one path ending at T1, only T2 is
					// queried. The removal changes the set held in queryParams.
					toPids.removeAll(srData.stream()
							.map(r -> r.getPathElementPhysicalIds())
							.map(l -> l.get(l.size() - 1))
							.collect(Collectors.toList()));
					
					DebugTimer dt4 = new DebugTimer(_ctx, 2, "Query Partial scope pointed SRs", true);
					List<SRData> truncatedLinks = queryPointed(toPids);	
					dt4.complete();
					
					paths.addAll(truncatedLinks);
				}
			}
			
			if (eTypes[i] == EntityType.reference) {
				Set<String> blockedChildRefPids = new HashSet<>();
				
				// If navigation direction is from EBOM to MBOM
				if (_navigationFromEBOMToMBOM) {
					Set<String> refsToCheck = new HashSet<>();
					for (SRData refPath : paths) {
						List<String> p = refPath.getPathElementPhysicalIds();
						int size = p.size();
						if(size == 0)
							continue;
						String lastRef = p.get(p.size() - 1);
						refsToCheck.add(lastRef);
					}
					// Finds parents of type DELFmiFunctionInstance for each path's last element;
					// results are grouped by parent reference so all ids under a DetailedFasten
					// parent can be blocked together.
					List<QueryParents.Result> parentInsts = _queryFactory.queryParents(Arrays.asList("DELFmiFunctionInstance")).from(refsToCheck).run();
					Map<String, List<String>> childInstParentRefMap = new HashMap<>();
					for (QueryParents.Result parentInst : parentInsts) {
						if (childInstParentRefMap.containsKey(parentInst.parentReferencePhysicalid)) {
							childInstParentRefMap.get(parentInst.parentReferencePhysicalid).add(parentInst.physicalid);
						} else {
							List<String> tempList = new ArrayList<>();
							tempList.add(parentInst.physicalid);
							childInstParentRefMap.put(parentInst.parentReferencePhysicalid, tempList);
						}
					}
					List<String> attributes = new ArrayList<>();
					attributes.add("type");
					DebugTimer dt21 = new DebugTimer(_ctx, 2, "Query type for each parent reference in order to get the detailedFasten", true);
					List<QueryAttributes.Result> resultParentRef = _queryFactory.QueryAttributes(attributes).fromBO(childInstParentRefMap.keySet()).run();
					dt21.complete();
					Set<String> detailedFastenParentRefPids = new HashSet<>();
					for (QueryAttributes.Result res : resultParentRef) {
						if (res.attributes.get("type").equals("DetailedFasten")) {
							detailedFastenParentRefPids.add(res.physicalid);
						}
					}
					for (Entry<String, List<String>> parentRefChildInst : childInstParentRefMap.entrySet()) {
						if (detailedFastenParentRefPids.contains(parentRefChildInst.getKey())) {
							blockedChildRefPids.addAll(parentRefChildInst.getValue());
						}
					}
				}
				
				for (SRData refPath : paths) {
					List<String> p = refPath.getPathElementPhysicalIds();
					int size = p.size();
					if(size == 0)
						continue;
					// Paths ending at a blocked id are dropped before indexing.
					if(blockedChildRefPids.contains(p.get(p.size() - 1))) continue;
					String key = "";
					// Picks the map key: a SourceToTarget root-to-target path longer than one is
					// keyed by its last element, every other path by its first, so [A, B, C] gets
					// C in that case and A otherwise. A later path with the same key replaces an
					// earlier one.
					if (navigateRefRef && size == 1) { // ref/ref mode and 1 reference path
						key = p.get(0);
						indexedPaths.put(p.get(0), p);
					} else if (navigateRootRefToTargetRef && _dir == Direction.SourceToTarget && size > 1) { // reftoref mode with source to target direction
						key = p.get(p.size() - 1);
						indexedPaths.put(p.get(p.size() - 1), p);
					} else { // other case
						key = p.get(0);
						indexedPaths.put(p.get(0), p);
					}

					// Keep the key to filter out minor versions later
					if(!key.isEmpty())
						firstElems.add(key);
				}
			} else {
				Set<String> blockedChildRefPids = new HashSet<>();
				if (_navigationFromEBOMToMBOM) {
				
					// Block the pointing SRs whose parent reference is a DetailedFasten
					Map<String, QueryReferences.Result> parentRefChildInstMap = _queryFactory.queryReferences("DELFmiFunctionReference").from(pointingSRPids).run();
					Map<String, List<String>> childInstParentRefMap = new HashMap<>();
					for (Entry<String, QueryReferences.Result> parentInst : parentRefChildInstMap.entrySet()) {
						if (childInstParentRefMap.containsKey(parentInst.getValue().from)) {
							childInstParentRefMap.get(parentInst.getValue().from).add(parentInst.getKey());
						} else {
							List<String> tempList = new ArrayList<>();
							tempList.add(parentInst.getKey());
							childInstParentRefMap.put(parentInst.getValue().from, tempList);
						}
					}
					List<String> attributes = new ArrayList<>();
					attributes.add("type");
					DebugTimer dt21 = new DebugTimer(_ctx, 2, "Query type for each parent reference in order to get the detailedFasten", true);
					List<QueryAttributes.Result> resultParentRef = _queryFactory.QueryAttributes(attributes).fromBO(childInstParentRefMap.keySet()).run();
					dt21.complete();
					Set<String> detailedFastenParentRefPids = new HashSet<>();
					for (QueryAttributes.Result res : resultParentRef) {
						if (res.attributes.get("type").equals("DetailedFasten")) {
							detailedFastenParentRefPids.add(res.physicalid);
						}
					}
					for (Entry<String, List<String>> parentRefChildInst : childInstParentRefMap.entrySet()) {
						if (detailedFastenParentRefPids.contains(parentRefChildInst.getKey())) {
							blockedChildRefPids.addAll(parentRefChildInst.getValue());
						}
					}
				}
				
				Set<String> allPids = new HashSet<String>();
				for (SRData sr : paths) {

					List<String> p = sr.getPathElementPhysicalIds();
					if(p.size() == 0)
						continue;
					
					// Every non-empty path is kept, duplicates included, unlike the keyed
					// reference paths.
					flatPaths.add(p);
					allPids.addAll(p);

					if (_srOnInstance)
						_mapInstToPathOfInstance.put(sr.getConnectionPhysicalid(), p);
				}
				
				for (String refPid : pointingSRPids){
					if (blockedChildRefPids.contains(refPid)) continue;
					// Connection ids from the TargetToSource SR-on-instance query carry no path,
					// so each becomes a one-element path unless its parent is a DetailedFasten.
					flatPaths.add(Collections.singletonList(refPid));
					allPids.add(refPid);
				}
				
				// Reference pids in path may be not in fromPids. Get the reference to filter them from direct links
				Map<String, QueryReferences.Result> refs = _queryFactory.queryReferences("*").from(allPids).run();
				for(QueryReferences.Result ref : refs.values()){
					// Each to pid found here is removed as a key from indexedPaths only after both
					// passes, so pass order does not change the result.
					lastObjPidsToRemove.add(ref.to);
				}
			}
			dt2.complete();
		}

		// Looks up the versions of every reference-pass key so that only one physical id per major
		// id keeps its path.
		List<QueryReferencesWithSeveralMinorVersions.Result> resultQuery = _queryFactory.QueryReferencesWithSeveralMinorVersions().from(firstElems).run();

		Map<String, String> majorIdPhysicalidsMap = new HashMap<>();
		List<String> majorIdToRemove = new ArrayList<>();
		// Store all physicalIDs
		List<String> references = new ArrayList<>();

		// Filter out duplicate References
		for (QueryReferencesWithSeveralMinorVersions.Result ref : resultQuery) {
			String majorid = ref.majorid;
			String physicalid = ref.physicalid;
			boolean isbsf = ref.isbsf;

			// Add physical IDs
			references.add(physicalid);

			// The first physical id seen for a major id is kept unless a later one has isbsf set,
			// which replaces it; e.g. P1 with isbsf false then P2 with isbsf true for major M
			// keeps P2, and P1 is removed below.
			if(! majorIdPhysicalidsMap.containsKey(majorid) || isbsf){
				majorIdPhysicalidsMap.put(majorid, physicalid);
			}
		}

		// Any physical id not chosen for its major id is removed as a key, together with its path.
		for(String physicalId : references){
			if(! majorIdPhysicalidsMap.containsValue(physicalId)){
				majorIdToRemove.add(physicalId);
			}
		}

		// Add to filter
		for(String p : majorIdToRemove){
			indexedPaths.remove(p);
		}

		// Add to filter
		for (String to : lastObjPidsToRemove)
			indexedPaths.remove(to);

		out.add(Utils.buildPathSet(new ArrayList<List<String>>(indexedPaths.values())));
		out.add(Utils.buildPathSet(flatPaths));

		return out;
	}

	/**
	 * Returns the field itself, not a copy, so entries added by later calls show through it.
	 */
	public Map<String, List<String>> getMapInstToPathOfInstance() { return _mapInstToPathOfInstance;}

	/* Query links pointed to pointing objects*/
	private List<SRData> queryPointing(Set<String> fromPids, Set<String> toPidsReferences, List<String> ownerType) throws QueryException{

		// The role follows the direction, Source for SourceToTarget and Target otherwise, and
		// queryPointed uses the opposite one; a link is kept only when every element of its path
		// is in the second argument.
		List<SRData> srData = _queryFactory.implementLinkPointedToPointing(_dir == Direction.SourceToTarget ? ImplementLinkRole.Source : ImplementLinkRole.Target).from(fromPids).setOwnerType(ownerType).run();

		List<SRData> filteredSrData = new ArrayList<SRData>();

		for (SRData r : srData){
			if (!toPidsReferences.containsAll(r.getPathElementPhysicalIds()))
				continue;

			filteredSrData.add(r);
		}
		return filteredSrData;
	}

	private List<SRData> queryPointed(Set<String> fromPids) throws QueryException{
		return _queryFactory.implementLinkPointingToPointed(_dir == Direction.SourceToTarget ? ImplementLinkRole.Target : ImplementLinkRole.Source, false).from(fromPids).run();
	}
	
	/* Query link of SR on instance connected to instances */
	private Set<String> queryPointingSROnInstance(Set<String> fromPids, Set<String> toPidsReferences) throws QueryException{
		// Always uses the Target role and no owner type, unlike queryPointing, and returns only
		// connection ids of links whose whole path lies in toPidsReferences.
		List<SRData> srData = _queryFactory.implementLinkPointedToPointing(ImplementLinkRole.Target).from(fromPids).run();
		Set<String> filteredSRId = new HashSet<String>();
		for (SRData r : srData){
			if (!toPidsReferences.containsAll(r.getPathElementPhysicalIds()))
				continue;

			filteredSRId.add(r.getConnectionPhysicalid());
		}
		return filteredSRId;
	}
	
	/* Query link of SR on instance connected to instances */
	private List<SRData> queryPointedSROnInstance(Set<String> fromPids) throws QueryException{
		// Always the Target role whatever the direction, with the flag set to true where
		// queryPointed passes false.
		return _queryFactory.implementLinkPointingToPointed(ImplementLinkRole.Target, true).from(fromPids).run();
	}

}
