package com.lanvebex.completionServices.base;

import com.lanvebex.completionServices.queries.QueryException;
import com.lanvebex.completionServices.queries.QueryFactory;
import com.lanvebex.completionServices.queries.QueryFactory.Direction;
import com.lanvebex.completionServices.queries.QueryFactory.ImplementLinkRole;
import com.lanvebex.i3dx.completion.api.Occurrence;
import com.lanvebex.i3dx.completion.api.SRData;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;

public class DataRequirementNavigator {
	private Context _ctx;
	private QueryFactory _queryFactory;
	
	public DataRequirementNavigator(
		QueryFactory queryFactory,
		Context ctx) {
		_ctx = ctx;
		_queryFactory = queryFactory;
	}
	
	/**
	 * @see DataRequirementNavigator.NavigateOver(Collection<Occurrence>, Direction, int, Map<Integer, Set<String>>)
	 */
	public PathSet NavigateOver(
		Collection<Occurrence> roots,
		Direction direction,
		int levelMax) throws QueryException {
		return NavigateOver(roots, direction, levelMax, null);
	}
	
	/**
	 * Navigate over data requirement, level by level.
	 * Navigation starts from the second to last element of each root path (root paths must have an odd length).
	 * At each level, the elements reached through the data requirement connections in the given direction are collected.
	 * Navigation stops when no connection is found or when levelMax levels are done (levelMax 0 means no limit).
	 * When pathsMap is not null, the elements reached are also recorded in it by level (starting at 1).
	 * 
	 * @param roots
	 * @param direction
	 * @param levelMax
	 * @param pathsMap
	 * @throws QueryException
	 */
	public PathSet NavigateOver(
		Collection<Occurrence> roots,
		Direction direction,
		int levelMax,
		Map<Integer, Set<String>> pathsMap) throws QueryException {
		// Element pids of the current frontier; each loop level replaces them with the elements
		// reached through the found connections.
		Set<String> neighborSeekPids = new HashSet<>();/* set of neighbors of neighbors sought */
		Set<String> vsReachedToConnection = new HashSet<>();
		for (Occurrence root : roots) {
			List<String> pathPids = root.getElementPids();
			// Root paths alternate element and link and so must have odd length; an even length
			// throws even if other roots are fine.
			if (pathPids.size()%2 != 1)
				throw new InvalidParameterException();
			// A one-element path has no second to last element to start from, so it adds no start
			// value.
			if (pathPids.size() < 3)
				continue;
			vsReachedToConnection.add(pathPids.get(pathPids.size()-1));/* start value */
			neighborSeekPids.add(pathPids.get(pathPids.size()-2));/* start value */
		}
		// When every root was skipped there is nothing to seek, so no query is run and an empty
		// set is returned.
		if (vsReachedToConnection.isEmpty() && neighborSeekPids.isEmpty()) {
			//no interport iteration
			return new PathSet(new ArrayList<>());
		}
		List<List<String>> paths = new ArrayList<>();
		Set<String> soughtPids = new HashSet<>(neighborSeekPids);
		int level = 0;
		// levelMax 0 means no limit; the loop then ends only when a level finds no connection or
		// nothing that was not sought before.
		while (level < levelMax || levelMax == 0) {
			DebugTimer timer = new DebugTimer(_ctx, 2, "queryPointingDataRequirement", true);
			List<SRData> resultsPointingDataRequirement = queryPointingDataRequirement(neighborSeekPids, direction);
			timer.complete();
			Set<String> connections = new HashSet<>();
			for (SRData result : resultsPointingDataRequirement) {
				// Only results whose first path element is in the current frontier count, so
				// unrelated rows returned by the query are ignored.
				if (neighborSeekPids.contains(result.getPathElementPhysicalIds().get(0)))
					connections.add(result.getConnectionPhysicalid());
			}
			if (connections.isEmpty())
				break;/* end of hierarchy, should not go to QueryPointedDataRequirement*/
			timer = new DebugTimer(_ctx, 2, "queryPointedDataRequirement", true);
			List<SRData> resultsPointedDataRequirement = queryPointedDataRequirement(connections, direction);
			timer.complete();
			// The frontier is replaced, not extended; an element reached again at a later level is
			// recorded again but not sought again, so a cycle ends.
			neighborSeekPids.clear();
			for (SRData result : resultsPointedDataRequirement) {
				neighborSeekPids.add(result.getPathElementPhysicalIds().get(0));
			}
			for (String neighborPid : neighborSeekPids) {
				// Each reached element is recorded as a one-element path, once per level where it
				// is reached, so the same pid may appear in several paths.
				paths.add(Arrays.asList(neighborPid));
				if (pathsMap != null) {
					// Levels in pathsMap are 1-based: level 0 of the loop fills key 1.
					if (pathsMap.containsKey(level+1))
						pathsMap.get(level+1).add(neighborPid);
					else {
						Set<String> tmpSet = new HashSet<>();
						tmpSet.add(neighborPid);
						pathsMap.put(level+1, tmpSet);
					}
				}
			}
			level++;
			neighborSeekPids.removeAll(soughtPids);
			soughtPids.addAll(neighborSeekPids);
			if (neighborSeekPids.isEmpty())
				break;
		}
		
		return Utils.buildPathSet(paths);
	}
	
	/**
	 * Adds the occurrences of inputMap at phlevel to inputInterPort, then removes from inputInterPort the ones having a successor,
	 * and removes them as well from the levels of inputMap from maxLevelToConsiderate on.
	 * If maxLevelToConsiderate is not 0, navigates from the remaining occurrences towards their predecessors.
	 * @param inputMap
	 * @param phlevel
	 * @param maxLevelToConsiderate
	 * @param inputInterPort
	 */
	public PathSet getItemsWithNoSuccessorsAndTheirPredecessors(
		Map<Integer, Set<Occurrence>> inputMap,
		int phlevel,
		int maxLevelToConsiderate,
		Set<Occurrence> inputInterPort) throws QueryException {	
		// inputMap must hold an entry for phlevel; a missing entry makes addAll and the loop below
		// throw.
		Set<Occurrence> inputSetTmp = inputMap.get(phlevel);
		inputInterPort.addAll(inputSetTmp);
		PathSet returnValues = new PathSet(new ArrayList<>());
		
		// Transform Set<Occurrence> in Set<String> with the second to last element of pid (succesor of source)
		Set<String> setSuccessorPidOfSource = new HashSet<String>();
		for (Occurrence inputObject : inputSetTmp) {
			List<String> elementPids = inputObject.getElementPids();
			if (elementPids.size()%2 != 1)
				throw new InvalidParameterException();
			// The second to last pid is the successor side of the source; for a path [a, l, b]
			// this is l.
			setSuccessorPidOfSource.add(elementPids.get(elementPids.size() - 2));
		}
		
		//if one occurrence is the destination of a PointedDataRequirement so we remove it of the current phlevel
		DebugTimer timer = new DebugTimer(_ctx, 2, "queryPointingDataRequirement", true);
		List<SRData> resultsPointingDataRequirement = queryPointingDataRequirement(
			setSuccessorPidOfSource, Direction.PredecessorToSuccessor);
		timer.complete();
		List<String> destiPointedDataRequirement = new ArrayList<>();
		for (SRData result : resultsPointingDataRequirement)
			destiPointedDataRequirement.add(result.getPathElementPhysicalIds().get(0));
		// An occurrence is dropped when any of its pids, not only the last one, is the destination
		// of a data requirement.
		for (Occurrence inputObject : inputSetTmp) { 
			for(String current_vs : destiPointedDataRequirement) {
				if(inputObject.getElementPids().contains(current_vs)){
					inputInterPort.remove(inputObject);
					break;
				}
			}
		}
		
		//if one occurrence is the destination of a PointedDataRequirement so we remove it of the phlevels from maxLevelToConsiderate on
		for(Map.Entry<Integer,Set<Occurrence>> entry : inputMap.entrySet()) { 
			int keyLevel = entry.getKey().intValue();
			// Levels below maxLevelToConsiderate keep their occurrences; this mutates the caller's
			// map.
			if (keyLevel < maxLevelToConsiderate)
				continue;
				
			Iterator<Occurrence> iter = entry.getValue().iterator();
			while (iter.hasNext()) {
				Occurrence inputObject = iter.next();
				for(String current_vs : destiPointedDataRequirement) {
					if(inputObject.getElementPids().contains(current_vs)){
						iter.remove();
						break;
					}
				}
			}
		}
		
		// With 0, only the filtering is done and an empty set is returned, because NavigateOver
		// would take 0 as no limit.
		if(maxLevelToConsiderate!=0) {
			returnValues = NavigateOver(inputInterPort, Direction.SuccessorToPredecessor, maxLevelToConsiderate);
		}

		return returnValues;
	}

	private List<SRData> queryPointingDataRequirement(
		Set<String> pointedDataRequirementPids,
		Direction direction) throws QueryException {
		// The link role is reversed between the two queries, so both hops follow the same
		// direction.
		return _queryFactory
			.getDataRequirementPointedToPointing(
				direction == Direction.SuccessorToPredecessor ? ImplementLinkRole.Source : ImplementLinkRole.Target)
			.from(pointedDataRequirementPids).run();
	}
	private List<SRData> queryPointedDataRequirement(
		Set<String> pointLinkPids,
		Direction direction) throws QueryException {
		return _queryFactory
			.getDataRequirementPointingToPointed(
				direction == Direction.SuccessorToPredecessor ? ImplementLinkRole.Target : ImplementLinkRole.Source)
			.from(pointLinkPids).run();
	}
}
