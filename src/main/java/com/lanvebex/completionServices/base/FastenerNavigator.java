/*
 * Finds the fastener instances inside a collection of occurrences, and the fasteners that
 * connections tie to their part instances, and returns them with their expansions as a PathSet of
 * encoded physical-id paths. Both public entry points start with queryFasteners. It splits the
 * occurrences' instances into fastener and part instances by type, then follows SR links from part
 * instances to connections and on to fasteners. expandFasteners then extends each fastener path
 * through FastenerExpander. navigateOver also goes back from the fasteners to the connections that
 * realize them and collects the part paths those connections link. With a configuration id,
 * candidate paths are rebuilt as occurrences by ContextSearch and kept only when
 * ValidateOccurrences accepts them.
 */
package com.lanvebex.completionServices.base;

import com.lanvebex.completionServices.config.ValidateOccurrences;
import com.lanvebex.completionServices.queries.QueryAttributes;
import com.lanvebex.completionServices.queries.QueryException;
import com.lanvebex.completionServices.queries.QueryFactory;
import com.lanvebex.completionServices.queries.QueryFactory.FastenerRoles;
import com.lanvebex.i3dx.completion.api.CompletionContext;
import com.lanvebex.i3dx.completion.api.Occurrence;
import com.lanvebex.i3dx.completion.api.SRData;
import com.lanvebex.i3dx.completion.internal.ObjectData;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;

public class FastenerNavigator {
	private QueryFactory _queryFactory;
	private Context _ctx;
	/**
	 * Object data keyed by major id, taken from the completion context and handed to each
	 * ContextSearch.
	 */
	private Map<String, ObjectData> _refMajidToPid;

	public FastenerNavigator(CompletionContext completionContext, QueryFactory qf) {
		_refMajidToPid = new HashMap<String, ObjectData>();
		_queryFactory = qf;
		// In the shown code this context is used only for DebugTimer output.
		_ctx = completionContext.getM1Context();
		_refMajidToPid = completionContext.getObjectDataMapFromMajorId();
	}

	/**
	 * Returns the part paths linked by the connections that realize the fasteners found under
	 * imageDoors, plus the expanded fastener paths; with a non-empty configId the part paths must
	 * also pass configuration validation.
	 */
	public PathSet navigateOver(final Collection<Occurrence> imageDoors, final String targetTypeName,
			final String configId) throws Exception {

		Set<List<String>> mcxs = new HashSet<List<String>>();
		List<String> instancePids = new ArrayList<String>();

		Set<String> fastenerUseInstancePids = new HashSet<String>();

		Set<List<String>> fastenerPaths = queryFasteners(imageDoors, targetTypeName, configId);

		List<String[]> expandedFastenerPaths = expandFasteners(fastenerPaths);

		// The last element of each fastener path is the fastener instance itself; for a
		// context-prefixed path [C1, F] that is F.
		for (List<String> fastenerPath : fastenerPaths) {
			int l = fastenerPath.size();
			if (0 < l) {
				// Add the id of real fastener use
				fastenerUseInstancePids.add(fastenerPath.get(l - 1));
			}
		}

		DebugTimer t = new DebugTimer(_ctx, 2,
				"Query MCX that point all fastener instances through FST_Realization SR", true);
		// Connections pointing to those fasteners through FST_Realization; their connection ids
		// are the starting points for the reverse query.
		List<SRData> srData = queryPointing(fastenerUseInstancePids, FastenerRoles.FST_Realization);
		t.complete();

		Set<String> pids = new HashSet<String>();
		for (SRData s : srData) {
			pids.add(s.getConnectionPhysicalid());
		}
		// With no such connection, only the expanded fastener paths are returned.
		if (!pids.isEmpty()) {
			t = new DebugTimer(_ctx, 2, "Query part instances pointed by MCX through ASD_LinkedZone SR",
					true);
			Map<FastenerRoles, List<SRData>> pointingToPointed = queryPointed(pids);
			t.complete();

			if (configId != null && !configId.isEmpty()) {
				// Select directly which mcx do have a path for
				List<byte[]> listPath = new ArrayList<byte[]>();
				List<List<String>> listPathForFilter = new ArrayList<List<String>>();
				List<String> delimitation = new ArrayList<String>();
				// ASD_LinkedZone and Input paths are gathered in three forms: encoded for
				// ContextSearch, as lists for the final filter, and flattened into delimitation,
				// which limits the ids kept from validated occurrences.
				for (SRData srd : pointingToPointed.get(FastenerRoles.ASD_LinkedZone)) {
					List<String> crtPath = srd.getPathElementPhysicalIds();
					if (!crtPath.isEmpty()) {
						listPath.add(UUIDList.buildFromStrings(crtPath));
						listPathForFilter.add(crtPath);
						delimitation.addAll(crtPath);
					}
				}

				// Input may be absent from the map, hence the null check.
				List<SRData> listSRData = pointingToPointed.get(FastenerRoles.Input);
				if (null != listSRData) {
					for (SRData srd : listSRData) {
						List<String> crtPath = srd.getPathElementPhysicalIds();
						if (!crtPath.isEmpty()) {
							listPath.add(UUIDList.buildFromStrings(crtPath));
							listPathForFilter.add(crtPath);
							delimitation.addAll(crtPath);
						}
					}
				}

				t = new DebugTimer(_ctx, 2, "Build product occurrences", true);

				// ContextSearch turns the candidate paths into occurrences under imageDoors so
				// that the configuration validation can judge them.
				ContextSearch cSearch = new ContextSearch(_queryFactory, _refMajidToPid, new PathSet(listPath),
						targetTypeName, Arrays.asList(new String[] { "VPMInstance" }), true, "product");

				List<Occurrence> imageDoorsForFiltering = cSearch.searchOnKnownOccurrences(imageDoors);

				t.complete();

				t = new DebugTimer(_ctx, 2, "Product config validation", true);

				try {
					ValidateOccurrences structFiltering = new ValidateOccurrences(this._queryFactory);
					List<Occurrence> results = structFiltering.validate(configId, imageDoorsForFiltering, true);
					t.complete();

					List<String> pidsStructFiltered = new ArrayList<String>();
					for (Occurrence o : results) {
						List<String> u = o.getElementPids();
						// Element id lists must have odd length; the instance ids sit at odd
						// indices, so a list of five yields indices 1 and 3.
						if (u.size() % 2 != 1) {
							throw new InvalidParameterException();
						}
						for (int i = 1; i < u.size(); i += 2) {
							if (delimitation.contains(u.get(i))) {

								pidsStructFiltered.add(u.get(i));
							}
						}

					}

					List<List<String>> listPathStruct = new ArrayList<List<String>>();
					for (List<String> p : listPathForFilter) {
						// A candidate path survives only if each of its ids was found in some
						// validated occurrence, e.g. [A, B] with only A validated is dropped; ids
						// may come from different occurrences since the filtered list is shared.
						if (pidsStructFiltered.containsAll(p)) {
							listPathStruct.add(p);
						}
					}
					mcxs.addAll(listPathStruct);

				} catch (Exception e) {
					throw e;
				}
			}
			// no configId
			else {
				// Without a configuration every non-empty linked path is kept as is.
				for (SRData srd : pointingToPointed.get(FastenerRoles.ASD_LinkedZone)) {
					if (!srd.getPathElementPhysicalIds().isEmpty()) {
						mcxs.add(srd.getPathElementPhysicalIds());
					}
				}
				List<SRData> listSRData = pointingToPointed.get(FastenerRoles.Input);
				if (null != listSRData) {
					for (SRData srd : listSRData) {
						List<String> crtPath = srd.getPathElementPhysicalIds();
						if (!crtPath.isEmpty()) {
							mcxs.add(crtPath);
						}
					}
				}
			}

		}
		// Connection-linked part paths come first in the PathSet, followed by the expanded
		// fastener paths.
		return buildPathSet(mcxs, expandedFastenerPaths);
	}

	// Navigation to only fastener
	public PathSet navigateToFasteners(Collection<Occurrence> imageDoors, final String targetTypeName,
			final String configId) throws Exception {

		// Left empty, so the result holds only the expanded fastener paths; configId still affects
		// which fasteners queryFasteners returns.
		Set<List<String>> fastenerCandidateSet = new HashSet<List<String>>();
		List<String> instancePids = new ArrayList<String>();

		Set<List<String>> fastenerPaths = queryFasteners(imageDoors, targetTypeName, configId);

		List<String[]> expandedFastenerPaths = expandFasteners(fastenerPaths);

		return buildPathSet(fastenerCandidateSet, expandedFastenerPaths);

	}

	/**
	 * Returns fastener paths: a one-element path for each fastener instance already in imageDoors,
	 * plus paths reached from part instances through connections, each ending with a fastener id
	 * and optionally prefixed by its context path.
	 */
	private Set<List<String>> queryFasteners(final Collection<Occurrence> imageDoors, final String targetTypeName,
			final String configSpec) throws Exception {
		Set<List<String>> fastenerUniqueSet = new HashSet<List<String>>();
		Set<String> instancePids = new HashSet<String>();

		for (Occurrence imageDoor : imageDoors) {
			List<String> pids = imageDoor.getElementPids();
			if (pids.size() % 2 != 1) { // "1,n" must be odd length
				throw new InvalidParameterException();
			}
			for (int i = 1; i < pids.size(); i = i + 2) {
				instancePids.add(pids.get(i));
			}
		}

		/* Query type of instances from physical ids */
		DebugTimer t = new DebugTimer(_ctx, 2, "Query type for each instance in order to distinguish fastener instances from part instances", true);
		List<String> instanceFields = new ArrayList<String>();
		instanceFields.add("type");
		List<QueryAttributes.Result> results = _queryFactory.QueryAttributes(instanceFields).fromRelations(instancePids).run();
		t.complete();

		t = new DebugTimer(_ctx, 2, "Query all the derivative type of fastener instance", true);
		// Query all derived fastener type of "FastenerInstance"
		Set<String> fastenerTypeSet = _queryFactory.queryAllDerivativeType().fromRelations("FastenerInstance").run();
		t.complete();

		Set<String> fastenerInstancePids = new HashSet<String>();
		Set<String> partInstancePids = new HashSet<String>();

		for (QueryAttributes.Result result : results) { // Distinguish fastener and part
										// instances
			String pid = result.physicalid;

			String type = result.attributes.get("type");
			// Any type not in the FastenerInstance derivative set counts as a part instance.
			if (fastenerTypeSet.contains(type)) {
				fastenerInstancePids.add(pid);
			} else {
				partInstancePids.add(pid);
			}
		}

		t = new DebugTimer(_ctx, 2,
				"Query MCX and MCX-X connections that points input part instances through ASD_LinkedZone SR", true);
		List<SRData> pointingSRDataList = queryPointing(partInstancePids, FastenerRoles.ASD_LinkedZone);
		// Connections through both ASD_LinkedZone and Input roles are merged into one list.
		pointingSRDataList.addAll(queryPointing(partInstancePids, FastenerRoles.Input));
		t.complete();

		Set<String> mcxPids = new HashSet<String>();
		for (SRData sr : pointingSRDataList) {
			// A connection is kept only if every element of its path is a part instance of the
			// occurrences, so connections that also reference other elements are ignored.
			if (partInstancePids.containsAll(sr.getPathElementPhysicalIds())) {
				mcxPids.add(sr.getConnectionPhysicalid());
			}
		}

		// first add fastener instances already in path
		for (String fastenerPid : fastenerInstancePids) {
			fastenerUniqueSet.add(Arrays.asList(fastenerPid));
		}

		if (!mcxPids.isEmpty()) {
			Set<String> fastenerInstancePossiblyInDBPids = new HashSet<String>();
			Map<String, List<String>> pathElementTable = new HashMap<String, List<String>>();
			Map<String, List<String>> contextElementTable = new HashMap<String, List<String>>();

			t = new DebugTimer(_ctx, 2,
					"Query fastener instances pointed by MCX in directConnections through FST_Realization SR", true);
			Map<FastenerRoles, List<SRData>> pointingToPointed = queryPointed(mcxPids);
			t.complete();

			// Each connection keeps one FST_Realization path and one Context path; a later SR for
			// the same connection replaces the earlier one in its table.
			for (SRData srd : pointingToPointed.get(FastenerRoles.FST_Realization)) {
				List<String> crtPath = srd.getPathElementPhysicalIds();
				if (!crtPath.isEmpty()) {
					fastenerInstancePossiblyInDBPids.addAll(crtPath);
					pathElementTable.put(srd.getConnectionPhysicalid(), crtPath);
				}
			}

			List<SRData> listSRData = pointingToPointed.get(FastenerRoles.Context);
			if (null != listSRData) {
				for (SRData srd : listSRData) {
					List<String> crtPath = srd.getPathElementPhysicalIds();
					if (!crtPath.isEmpty()) {
						fastenerInstancePossiblyInDBPids.addAll(crtPath);
						contextElementTable.put(srd.getConnectionPhysicalid(), crtPath);
					}
				}
			}

			// Find real fasteners (which exist in database) by pids instead of
			// trying to find occurrences by completion service in this case.
			// Because we have found connections from MCX that will link to only
			// fasteners (FST_Instance), But some fastener instances don't exist
			// in database. We should avoid requesting completion service to
			// find occurrences by these fastener instances.
			t = new DebugTimer(_ctx, 2, "Query fastener instances that are only in database", true);
			// Keeps the candidate ids that the instance query returns; the paths are checked
			// against this set below.
			Set<String> fastenerInstancePidsInDatabase = _queryFactory.queryInstances()
					.from(fastenerInstancePossiblyInDBPids).run();
			t.complete();

			if (configSpec != null && !configSpec.isEmpty()) {
				List<byte[]> listPath = new ArrayList<byte[]>();

				for (String instanceId : pathElementTable.keySet()) {
					List<String> crtPath = pathElementTable.get(instanceId);

					// In fastener case, we consider the context as start and the fastener as the last element, its move special
					List<String> contextPath = contextElementTable.get(instanceId);
					if (null != contextPath) {
						// Prepends the context, e.g. context [C1, C2] and path [F] give [C1, C2,
						// F], so the fastener stays last as expandFasteners expects; the list
						// obtained from the SR data is changed in place.
						crtPath.addAll(0, contextPath);
					}

					// Paths containing any id the database query did not return are skipped.
					if (fastenerInstancePidsInDatabase.containsAll(crtPath)) {
						listPath.add(UUIDList.buildFromStrings(crtPath));
					}
				}
				// next step, navigate in quantifying set and verify the
				// configuration,start with navigate each quantifying set
				t = new DebugTimer(_ctx, 2, "Build fastener occurrences", true);
				ContextSearch cSearch = new ContextSearch(_queryFactory, _refMajidToPid, new PathSet(listPath),
						targetTypeName, Arrays.asList(new String[] { "VPMInstance" }), true, "product");
				List<Occurrence> occurResults = cSearch.searchOnKnownOccurrences(imageDoors);
				t.complete();

				t = new DebugTimer(_ctx, 2, "Fastener config validation", true);
				try {

					ValidateOccurrences structFiltering = new ValidateOccurrences(this._queryFactory);
					List<Occurrence> validatedOccurrences = structFiltering.validate(configSpec, occurResults, true);
					t.complete();
					for (Occurrence o : validatedOccurrences) {
						List<String> u = o.getElementPids();
						if (u.size() % 2 != 1) {
							throw new InvalidParameterException();
						}

						List<String> filterfastenerPids = new ArrayList<String>();
						for (int i = 1; i < u.size(); i += 2) {
							// From each validated occurrence only ids in the database set are
							// kept, in occurrence order, and they form one new fastener path.
							if (fastenerInstancePidsInDatabase.contains(u.get(i))) {
								filterfastenerPids.add(u.get(i));
							}
						}
						if (!filterfastenerPids.isEmpty()) {
							fastenerUniqueSet.add(filterfastenerPids);
						}
					}
				} catch (Exception e) {
					throw e;
				}
			} // no config
			else {

				// Without a configuration the database check is not applied and every
				// FST_Realization path is added.
				for (String instanceId : pathElementTable.keySet()) {
					List<String> crtPath = pathElementTable.get(instanceId);
					// In fastener case, we consider the context as start and the fastener as the last element, its move special
					List<String> contextPath = contextElementTable.get(instanceId);
					if (null != contextPath) {
						crtPath.addAll(0, contextPath);
					}

					fastenerUniqueSet.add(crtPath); // Add the real path. This
					// real path can't be
					// filter by local
					// structural
					// configuration
				}
			}
		}
		return fastenerUniqueSet;
	}

	/**
	 * Maps each fastener id (last path element) to its path, expands all ids with
	 * FastenerExpander, and grafts each expansion onto the path of its first id.
	 */
	private List<String[]> expandFasteners(Set<List<String>> fastenerPathSet) throws Exception {
		List<String[]> expandedFastenerPaths = new ArrayList<String[]>();

		Set<String> fastenerPids = new HashSet<String>();
		Map<String, List<String>> forwardCache = new HashMap<String, List<String>>();

		for (List<String> fastenerPath : fastenerPathSet) {
			int l = fastenerPath.size();
			if (0 < l) {
				fastenerPids.add(fastenerPath.get(l - 1)); // add the last
				// element of
				// fastenerPath
				// to fastenerPids
			}
			// When several paths end with the same fastener, the last one iterated wins.
			forwardCache.put(fastenerPath.get(l - 1), fastenerPath); // set
			// "fastener
			// id" to
			// "real
			// path"
		}

		DebugTimer t = new DebugTimer(_ctx, 2, "Expand fastener instances", true);
		List<String[]> expandedFastenerArrayList = new FastenerExpander(_queryFactory).expand(fastenerPids);
		t.complete();

		for (int k = 0; k < expandedFastenerArrayList.size(); k++) {
			List<String> expandedFastenerPath = Arrays.asList(expandedFastenerArrayList.get(k));
			if (null != expandedFastenerPath) {
				int l = expandedFastenerPath.size();
				if (0 < l) {
					// The expansion's first id selects the real path and the rest is appended,
					// e.g. path [C, F] and expansion [F, X, Y] give [C, F, X, Y]; expansions whose
					// first id has no cached path are dropped.
					List<String> realFastenerPath = forwardCache.get(expandedFastenerPath.get(0));
					if (null != realFastenerPath) {
						List<String> fullPath = new ArrayList<String>(realFastenerPath);
						fullPath.addAll(expandedFastenerPath.subList(1, l));
						expandedFastenerPaths.add(fullPath.toArray(new String[fullPath.size()]));
					}
				}
			}
		}

		return expandedFastenerPaths;
	}

	// Find objects which link to the start instances {from} through "role" SR
	// link
	private List<SRData> queryPointing(Set<String> from, FastenerRoles role) throws QueryException {
		return _queryFactory.fastenerLinkPointedToPointing(role).from(from).run();
	}

	// Find objects which link from start instances {from} through all SR links
	private Map<FastenerRoles, List<SRData>> queryPointed(Set<String> from) throws QueryException {
		return _queryFactory.fastenerLinkPointingToPointed().from(from).run();
	}

	/**
	 * Encodes each id list with UUIDList.buildFromStrings; extremities come before paths, and
	 * duplicates between the two are not removed here.
	 */
	private PathSet buildPathSet(Collection<List<String>> extremities, Collection<String[]> paths) {
		List<byte[]> instancePidPathList = new ArrayList<byte[]>(extremities.size());
		for (List<String> pidPathCandidate : extremities) {
			// For each uuid path, add set to occurrence candidate list
			instancePidPathList.add(UUIDList.buildFromStrings(pidPathCandidate));
		}

		for (String[] path : paths) {
			instancePidPathList.add(UUIDList.buildFromStrings(path));
		}

		return new PathSet(instancePidPathList);
	}

}
