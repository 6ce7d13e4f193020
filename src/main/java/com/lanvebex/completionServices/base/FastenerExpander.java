/*
 * Builds instance paths under the given elements. expand maps each input to its reference, then
 * expandOnce runs four rounds, each querying the VPMInstance children of the previous round's
 * references. Each round fills two maps: the instances of each reference, and the child instances
 * under each parent instance. buildInstancePaths then walks the tree depth-first from the inputs.
 * The maps and the frontier are instance fields that each expand call overwrites.
 */
package com.lanvebex.completionServices.base;

import com.lanvebex.completionServices.queries.QueryChildren;
import com.lanvebex.completionServices.queries.QueryException;
import com.lanvebex.completionServices.queries.QueryFactory;
import com.lanvebex.completionServices.queries.QueryReferences;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Fastener expansion expands a list of elements to the instance structure under their references,
 * down to four levels of children.
 * Example of result :
 * 	<path>
 *			<element>[PHYS1_ROOT_REF]</element>
 *			<element>[PHYS1_INSTANCE_REF]</element>
 *			<element>[PHYS1_CHILDREN_REF]</element>
 *			<element>[PHYS1_CHILDREN_INSTANCE]</element>
 *	</path>
 */
public class FastenerExpander {
	private QueryFactory _queryFactory;
	
	public FastenerExpander(QueryFactory queryFactory) {
		_queryFactory = queryFactory;
	}
	/* from parent instance to its child instances. */
	private Map<String, List<String>> _instanceTree = new HashMap<>();
	/* from reference to instances of reference */
	private Map<String, List<String>> _instancesOfReferences = new HashMap<>();
	/* latest references processed, which get updated at each iterations */
	private Set<String> _latestReferences;

	/**
	 * Returns all expanded paths under the given elements.
	 * Each given element is considered as a root.
	 * @param physicalids
	 */
	public List<String[]> expand(Collection<String> physicalids) throws QueryException {
		// An empty input returns no paths. buildInstancePaths alone would instead return one empty
		// path.
		if (physicalids.isEmpty())
			return new ArrayList<>();
		// A new call starts from empty maps, so an earlier call's entries are not expanded again.
		_instanceTree.clear();
		_instancesOfReferences.clear();
		
		Map<String, QueryReferences.Result> resultsQueryReferences = _queryFactory.queryReferences("*").from(physicalids).run();
		Set<String> referencesToQuery = new HashSet<>();
		for (Map.Entry<String, QueryReferences.Result> resultsQueryReference : resultsQueryReferences.entrySet()) {
			// Each result's key is recorded as an instance of its reference, so the children found
			// for that reference hang under the key.
			referencesToQuery.add(resultsQueryReference.getValue().to);
			addInstanceOfReference(resultsQueryReference.getKey(), resultsQueryReference.getValue().to);
		}
		
		_latestReferences = referencesToQuery;
		// The count of rounds is fixed, but once a round finds no child references, the remaining
		// rounds return at once.
		for (int i = 0; i <4; i++) {
			expandOnce();
		}
		
		return buildInstancePaths(physicalids, new ArrayList<String>());
	}
	
	private void addInstanceOfReference(String instance, String reference) {
		if (!_instancesOfReferences.containsKey(reference))
			_instancesOfReferences.put(reference, new ArrayList<String>());
		
		_instancesOfReferences.get(reference).add(instance);
	}
	/**
	 * An unknown reference yields a fresh empty list that is not stored, so callers need no null
	 * check.
	 */
	private List<String> getInstancesOfReference(String reference) {
		List<String> instancesOfReference = _instancesOfReferences.get(reference);
		if (instancesOfReference == null)
			instancesOfReference = new ArrayList<>();
		return instancesOfReference;
	}
	private void addChildInstanceToTree(String parent, String child) {
		if (!_instanceTree.containsKey(parent))
			_instanceTree.put(parent, new ArrayList<String>());

		_instanceTree.get(parent).add(child);
	}
	private List<String> getChildInstances(String parent) {
		List<String> childInstances = _instanceTree.get(parent);
		if (childInstances == null)
			childInstances = new ArrayList<>();
		return childInstances;
	}
	
	private void expandOnce() throws QueryException {
		if (_latestReferences.isEmpty())
			return;
		
		List<QueryChildren.Result> resultsQueryChildren = _queryFactory.queryChildren("VPMInstance").from(_latestReferences).run();

		Set<String> allReferences = new HashSet<>();
		for (QueryChildren.Result resultQueryChildren : resultsQueryChildren) {
			if (!resultQueryChildren.childReferencePhysicalid.isEmpty()) {
				addInstanceOfReference(resultQueryChildren.instancePhysicalid, resultQueryChildren.childReferencePhysicalid);
				allReferences.add(resultQueryChildren.childReferencePhysicalid);
			}
			if (!resultQueryChildren.instancePhysicalid.isEmpty()) {
				// The child is attached under every instance of the queried parent reference, so a
				// reference used twice gives its children to both uses.
				for (String parentInstance : getInstancesOfReference(resultQueryChildren.physicalid)) {
					addChildInstanceToTree(parentInstance, resultQueryChildren.instancePhysicalid);
				}
			}
		}
		_latestReferences = allReferences;
	}
	
	/**
	 * Returns one array per chain from root to leaf. For example, a tree R→I1, I1→I2, I1→I3 gives
	 * [R,I1,I2] and [R,I1,I3], and an input with no children gives [R].
	 */
	private List<String[]> buildInstancePaths(Collection<String> instances, List<String> hierarchy) {
		if (instances.isEmpty()) {
			List<String[]> fastenPaths = new ArrayList<>();
			fastenPaths.add(hierarchy.toArray(new String[hierarchy.size()]));
			return fastenPaths;
		}
		
		List<String[]> fastenPaths = new ArrayList<>();
		for (String instance : instances) {
			// Each branch copies the chain, so sibling paths never share one list.
			List<String> childHierarchy = new ArrayList<>(hierarchy.size()+1);
			childHierarchy.addAll(hierarchy);
			childHierarchy.add(instance);
			fastenPaths.addAll(buildInstancePaths(getChildInstances(instance), childHierarchy));
		}
		
		return fastenPaths;
	}
}
