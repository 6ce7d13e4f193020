/*
 * Finds the paths of references and instances that lead from a target reference down to a set of
 * starting paths, and turns those paths into occurrences. internalInit decodes the input path set
 * into start references and stored path tails. searchForContextOnM1 then climbs from those starts
 * through parent queries until it reaches the target, and populateResult walks the collected
 * reference-to-instance and instance-to-reference maps back down from the target.
 * searchOnKnownOccurrences skips the climb and fills the maps from given occurrences instead. The
 * major-id map given to the constructor pins one minor version per major id; results are checked
 * against it and new major ids are added to it.
 */
package com.lanvebex.completionServices.base;

import com.lanvebex.completionServices.queries.QueryAttributes;
import com.lanvebex.completionServices.queries.QueryBSFparents;
import com.lanvebex.completionServices.queries.QueryException;
import com.lanvebex.completionServices.queries.QueryFactory;
import com.lanvebex.completionServices.queries.QueryParents;
import com.lanvebex.completionServices.queries.QueryReferences;
import com.lanvebex.completionServices.queries.QueryReferencesWithSeveralMinorVersions;
import com.lanvebex.i3dx.completion.api.Occurrence;
import com.lanvebex.i3dx.completion.factory.OccurrenceFactory;
import com.lanvebex.i3dx.completion.internal.ObjectData;

import java.security.InvalidParameterException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class ContextSearch {
	/**
	 * Instance types passed to the parent queries; copied from the constructor argument.
	 */
	private List<String> _instTypeList = new ArrayList<String>();
	private QueryFactory _queryFactory = null;
	/**
	 * Instance paths handed to queryInstancesInfo; filled during internalInit.
	 */
	private List<List<String>> _pathOfInstances = new ArrayList<List<String>>();
	/**
	 * In the non-instance mode, maps the final element of each multi-element input path to the
	 * elements before it; the keys are later sent to a reference query.
	 */
	private Map<String, List<String>> _refToPathOfInstance = new HashMap<String, List<String>>();
	/**
	 * Parent reference pid to the instances found under it; populateResultSet walks down through
	 * it.
	 */
	private Map<String, Set<String>> _refToInst = new HashMap<String, Set<String>>();
	/**
	 * Instance pid to the reference it points down to, the next step of the downward walk.
	 */
	private Map<String, String> _instToRef = new HashMap<String, String>();
	/**
	 * Instance pid to the reference it starts from, used to turn input instance paths into
	 * alternating reference/instance tails.
	 */
	private Map<String, String> _instFromRef = new HashMap<String, String>();
	/**
	 * Start reference to the path tails that continue below it; an empty set marks the reference
	 * itself as an end point.
	 */
	private Map<String, Set<Deque<String>>> _refToPathSet = new HashMap<String, Set<Deque<String>>>();
	private String _target = null;
	/**
	 * References still to be climbed from in searchForContextOnM1.
	 */
	private Set<String> _depart = new HashSet<String>();
	private PathSet _inputPathSet;
	/**
	 * Major id to the one minor version allowed for it; the caller's map is held rather than
	 * copied, so updateObjectDataMapFromMajId changes it in place.
	 */
	private Map<String, ObjectData> _refMajidToPid = new HashMap<String, ObjectData>();
	/**
	 * When true every input path holds instances only; otherwise a path is a single reference or
	 * instances followed by a final reference.
	 */
	private boolean _isInstPathSet;
	private String _modelerName;

	public ContextSearch(QueryFactory _queryFactory, Map<String, ObjectData> _refMajidToPid, PathSet inputPathSet,
			String target, List<String> instTypeList, boolean isInstPathSet, String modelerName)
			throws QueryException {
		this._queryFactory = _queryFactory;
		this._instTypeList.addAll(instTypeList);
		_target = target;

		_inputPathSet = inputPathSet;
		_isInstPathSet = isInstPathSet;
		this._refMajidToPid = _refMajidToPid;
		_modelerName = modelerName;
	}
	
	/**
	 * Order matters: internalInit fills _depart and the tails, the climb fills the link maps, and
	 * populateResult reads both.
	 */
	public List<Occurrence> search() throws Exception {
		this.internalInit(_inputPathSet, false);
		this.searchForContextOnM1();
		return this.populateResult();
	}
	
	/**
	 * The climb is replaced by the links read from the given occurrences, plus any parent links of
	 * single-reference inputs that internalInit records in this mode.
	 */
	public List<Occurrence> searchOnKnownOccurrences(Collection<Occurrence> occSet) throws Exception {
		this.internalInit(_inputPathSet, true);
		this.addOccurrenceSetToSearchData(occSet);
		return this.populateResult();
	}	

	/**
	 * Returns an occurrence for each one-element path and ignores longer ones; element counts must
	 * be odd, so a path of 1 or 3 elements passes while 2 throws InvalidParameterException.
	 */
	public static List<Occurrence> buildSingleRefOccurrences(PathSet pathSet) {
		final List<Occurrence> result = new ArrayList<Occurrence>();
		pathSet.forEach(new Consumer<byte[]>() {
			@Override
			public void accept(byte[] path) {
				UUIDList list = new UUIDList(path);	
				int size = list.size();
				if(size % 2 != 1) {
					throw new InvalidParameterException();
				}
				if(size == 1) {
					result.add(OccurrenceFactory.buildOccurrence(Arrays.asList(list.getAsString(0))));
				}
			}
		});
		return result;
	}
	
	/**
	 * Same single-element filtering, then keeps only pids whose type attribute is one of
	 * referenceTypes or a type derived from them; with an empty referenceTypes list nothing is
	 * kept.
	 */
	public static List<Occurrence> buildSingleRefOccurrences(QueryFactory queryFactory, PathSet pathSet, List<String> referenceTypes) throws QueryException {
		final List<String> resultPids = new ArrayList<String>();
		pathSet.forEach(new Consumer<byte[]>() {
			@Override
			public void accept(byte[] path) {
				UUIDList list = new UUIDList(path);
				int size = list.size();
				if(size % 2 != 1) {
					throw new InvalidParameterException();
				}
				if(size == 1) {
					resultPids.add(list.getAsString(0));
				}
			}
		});
		
		List<String> attributes = new ArrayList<String>();
		attributes.add("type");		
		List<QueryAttributes.Result> attributeResult = queryFactory.QueryAttributes(attributes).fromBO(resultPids).run();
		
		Set<String> chosenTypeList = new HashSet<String>();
		// Each requested type is added next to its derivatives, so an exact match on the base type
		// also passes.
		for(String type : referenceTypes) {
			chosenTypeList.addAll(queryFactory.queryAllDerivativeType().fromBOs(type).run());
			chosenTypeList.add(type);
		}
		
		List<Occurrence> occurrences = new ArrayList<Occurrence>();
		for(QueryAttributes.Result queryResult : attributeResult) {
			String pid = queryResult.physicalid;			
			String type = queryResult.attributes.get("type");
			
			if(chosenTypeList.contains(type)) {
				occurrences.add(OccurrenceFactory.buildOccurrence(Arrays.asList(pid)));
			}
		}
		return occurrences;
	}
	
	/**
	 * Creates the instance set on first use of a reference; a repeated instance is stored once.
	 */
	private void addRefToInst(Map<String, Set<String>> tmp_refToInst, String ref, String inst) {
		if (!tmp_refToInst.containsKey(ref)) {
			tmp_refToInst.put(ref, new HashSet<String>());
		}
		tmp_refToInst.get(ref).add(inst);
	}

	/**
	 * An instance keeps a single reference; a later call overwrites the earlier one.
	 */
	private void addInstToRef(Map<String, String> tmp_instToRef, String inst, String ref) {
		tmp_instToRef.put(inst, ref);
	}

	private void addInstFromRef(Map<String, String> tmp_instFromRef, String inst, String ref) {
		tmp_instFromRef.put(inst, ref);
	}

	/**
	 * Element lists alternate reference, instance, reference: an even index i links reference i to
	 * instance i+1 in _refToInst, an odd index links instance i to reference i+1 in _instToRef.
	 * Example [R0, I1, R2] gives R0→{I1} and I1→R2; the last element has no successor, so the loop
	 * stops before it.
	 */
	private void addOccurrenceSetToSearchData(Collection<Occurrence> occurrenceSet) {
		for(Occurrence occurrence : occurrenceSet) {
			List<String> elementPids = occurrence.getElementPids();
			for (int i = 0; i < elementPids.size() - 1; ++i) {
				if (i % 2 == 0) {
					addRefToInst(_refToInst, elementPids.get(i), elementPids.get(i + 1));
				} else {
					addInstToRef(_instToRef, elementPids.get(i), elementPids.get(i + 1));
				}
			}
		}
	}
	
	/**
	 * Climbs breadth-first: each round queries the parents of all current starts, and the parents
	 * found form the next round unless they are the target or were already climbed from. Example:
	 * start {A}, A's parent B, B's parent the target T gives rounds {A}, {B}, then an empty set,
	 * which ends the loop.
	 */
	private void searchForContextOnM1()
			throws QueryException {
		// Every reference already climbed from, so each reference is queried at most once.
		Set<String> dep = new HashSet<String>();
		while (_depart.size() > 0) {
			Set<String> des = new HashSet<String>();
			queryInstancesOfReferences(_depart, des, _instTypeList);
			dep.addAll(_depart);
			_depart.clear();
			for (String ok : des) {
				if (!_target.equals(ok) && !dep.contains(ok)) {
					_depart.add(ok);
				}
			}
		}
	}

	/**
	 * Queries the parent links of the _from references, records them in _refToInst and _instToRef,
	 * and adds each parent reference to references. A non best-so-far reference with no parent
	 * instance falls back to the parents of its major id found by queryBSFparents, and those
	 * instances are linked to the version in hand.
	 */
	private void queryInstancesOfReferences(Set<String> _from, Set<String> references,
			List<String> instTypes) throws QueryException {
		List<QueryParents.Result> results = _queryFactory.queryParents(instTypes).from(_from).run();

		// Major id to the non best-so-far pid that returned no parent instance.
		Map<String, String> min_to_pid_bsf = new HashMap<String, String>();

		for (QueryParents.Result result : results) {
			String mid = result.majorid;
			String parentReferencePid = result.physicalid;			
			
			if (_refMajidToPid.containsKey(mid)) {
				// Only the already known minor version of this major id is kept.
				ObjectData objData = _refMajidToPid.get(mid);
				if (objData.getPhysicalId().compareTo(parentReferencePid) != 0) {
					continue;
				}
			}

			String instPid = result.instancePhysicalid;
			if (!instPid.isEmpty()) {
				String refPid = result.parentReferencePhysicalid;

				addRefToInst(_refToInst, refPid, instPid);
				// The instance points down to result.physicalid, the version being climbed from,
				// while refPid is its parent.
				addInstToRef(_instToRef, instPid, parentReferencePid);

				references.add(refPid);
				continue;
			}

			if (!result.isbsf) {
				min_to_pid_bsf.put(mid, parentReferencePid);
			}
		}

		if (!min_to_pid_bsf.isEmpty()) {
			// The fallback lookup goes by major id, which is why the map is keyed by it.
			List<QueryBSFparents.Result> queryBSFparentsResults = _queryFactory.queryBSFparents(instTypes)
					.from(min_to_pid_bsf.keySet()).run();
			String instPid;
			for (QueryBSFparents.Result queryBSFparentsResult : queryBSFparentsResults) {
				instPid = queryBSFparentsResult.instancePhysicalid;
				if (instPid.isEmpty()) {
					continue;
				}
				String refMid = queryBSFparentsResult.parentReferenceMajorid;
				String refPid = queryBSFparentsResult.parentReferencePhysicalid;
				
				if (_refMajidToPid.containsKey(refMid)) {
					ObjectData objData = _refMajidToPid.get(refMid);
					if (objData.getPhysicalId().compareTo(refPid) != 0) {
						continue;
					}
				}

				// A link already made from a direct parent result is not overwritten by the
				// fallback.
				if (!_instToRef.containsKey(instPid)) {
					// Looking up the major id yields the version in hand, so the instance points
					// to it rather than to the version returned by the fallback.
					addInstToRef(_instToRef, instPid, min_to_pid_bsf.get(queryBSFparentsResult.majorid));
				}

				addRefToInst(_refToInst, refPid, instPid);
				references.add(refPid);
			}
		}
	}

	/**
	 * Collects the paths from the target down to the starts, builds an occurrence from each, then
	 * pins the minor version of every reference on those paths; that step throws if a path holds a
	 * version other than one already pinned.
	 */
	private List<Occurrence> populateResult()
			throws Exception {		
		// A set, so a path reached twice is kept once.
		Set<List<String>> result = new HashSet<List<String>>();
		Deque<String> sous = new ArrayDeque<String>();
		sous.addFirst(_target);
		populateResultSet(_target, sous, result);
		
		List<Occurrence> occurrenceResult = new ArrayList<Occurrence>();
		Set<String> mid_to_pid = new HashSet<String>();
		for (List<String> occurrence : result) {
			// Even indexes hold references, so only they are collected for pinning.
			for (int i = 0; i < occurrence.size(); i += 2) {
				mid_to_pid.add(occurrence.get(i));
			}
			occurrenceResult.add(OccurrenceFactory.buildOccurrence(occurrence));
		}

		updateObjectDataMapFromMajId(mid_to_pid);
		return occurrenceResult;
	}

	/**
	 * Depth-first walk downward: at each reference, stored tails are appended to the current path
	 * and saved, then each child instance with a known target reference is pushed together with
	 * that reference and explored. The two removeLast calls restore current after each branch, so
	 * siblings share one deque. Example: current [T], T→{I1}, I1→A, A holding tail [i0, R, i1, B]
	 * saves [T, I1, A, i0, R, i1, B]. Saving a path does not stop the walk, so deeper starts are
	 * found too.
	 */
	private void populateResultSet(String reference, Deque<String> current,
			Set<List<String>> result) {
		if (_refToPathSet.containsKey(reference)) {
			Set<Deque<String>> s = _refToPathSet.get(reference);
			// An empty set marks the reference itself as a start, so the path ends here.
			if (s.size() == 0) {
				List<String> saveCurrent = new ArrayList<String>(current.size());
				saveCurrent.addAll(current);
				result.add(saveCurrent);
			} else {
				for (Deque<String> ss : s) {
					List<String> saveCurrent = new ArrayList<String>(current.size() + ss.size());
					saveCurrent.addAll(current);
					saveCurrent.addAll(ss);
					result.add(saveCurrent);
				}
			}
		}

		Set<String> s = _refToInst.get(reference);
		if (s != null) {
			for (String str : s) {
				String next = _instToRef.get(str);
				if (next != null) {
					current.addLast(str);
					current.addLast(next);
					populateResultSet(next, current, result);
					current.removeLast();
					current.removeLast();
				}
			}
		}
	}
	
	/**
	 * Decodes the input paths into start references in _depart and tails in _refToPathSet,
	 * resolving instance links through queryInstancesInfo. With instance paths, i0..in becomes the
	 * tail i0, from(i1), i1, ..., in, to(in) stored under from(i0). Otherwise a one-element path
	 * is a start reference itself, and a longer path's final reference ends its tail as given. A
	 * path whose head or later instances have no resolved parent reference is skipped.
	 */
	private void internalInit(PathSet pathSet, final boolean expectedOccurrenceSet)
			throws QueryException {
		if (_isInstPathSet) {
			pathSet.forEach(new Consumer<byte[]>() {
				@Override
				public  void accept(byte[] path) {
					int size = UUIDList.size(path);
					if (size == 0) {
						return;
					}
					List<String> instancePath = new ArrayList<String>();
					instancePath.add(UUIDList.getAsString(path, 0));
					for (int i = 1; i < size; ++i) {
						instancePath.add(UUIDList.getAsString(path, i));
					}
					_pathOfInstances.add(instancePath);
				}
			});

			// Needs _pathOfInstances from the first pass, and the second pass reads the maps it
			// fills.
			queryInstancesInfo();

			pathSet.forEach(new Consumer<byte[]>() {
				@Override
				public void accept(byte[] path) {
					int size = UUIDList.size(path);
					if (size == 0) {
						return;
					}
					String headString = UUIDList.getAsString(path, 0);
					String refHead = _instFromRef.get(headString);
					if (refHead != null) {
						Deque<String> end = new ArrayDeque<String>();
						String tailString = UUIDList.getAsString(path, size - 1);
						// The child reference of the last instance ends the tail; without it the
						// path cannot end on a reference and is dropped.
						String end0 = _instToRef.get(tailString);
						if (end0 == null) {
							return;
						}
						end.addFirst(end0);

						String str;
						for (int i = size - 1; i > 0; --i) {
							str = UUIDList.getAsString(path, i);
							String refStr = _instFromRef.get(str);
							if (refStr == null) {
								return;
							}
							end.addFirst(str);
							end.addFirst(refStr);
						}
						end.addFirst(headString);

						if (!_refToPathSet.containsKey(refHead)) {
							_refToPathSet.put(refHead, new HashSet<Deque<String>>());
						}
						_refToPathSet.get(refHead).add(end);

						// The target itself is not climbed from.
						if (refHead.compareTo(_target) != 0) {
							_depart.add(refHead);
						}
					}
				}
			});
		} else {
			final Set<String> references = new HashSet<String>();
			pathSet.forEach(new Consumer<byte[]>() {
				@Override
				public void accept(byte[] path) {
					int size = UUIDList.size(path);
					if (size == 0) {
						return;
					}
					if (size == 1) {
						references.add(UUIDList.getAsString(path, 0));
					} else {
						String instance = UUIDList.getAsString(path, size - 1);

						List<String> instancePath = new ArrayList<String>();
						instancePath.add(UUIDList.getAsString(path, 0));
						for (int i = 1; i < size - 1; ++i) {
							instancePath.add(UUIDList.getAsString(path, i));
						}
						// Keyed by the path's final element, which the query below treats as a
						// reference; the value holds the preceding instances.
						_refToPathOfInstance.put(instance, instancePath);
					}
				}
			});

			if (!_refToPathOfInstance.isEmpty()) {
				List<QueryReferencesWithSeveralMinorVersions.Result> queryResults = _queryFactory
						.QueryReferencesWithSeveralMinorVersions().from(_refToPathOfInstance.keySet())
						.run();
				for (QueryReferencesWithSeveralMinorVersions.Result qResult : queryResults) {
					String pid = qResult.physicalid;
					String mid = qResult.majorid;

					// When another minor version of the same major id is pinned, the entry is
					// moved to the pinned pid; for example key P2 whose major id is pinned to P1
					// becomes P1.
					if (_refMajidToPid.containsKey(mid) && _refMajidToPid.get(mid).getPhysicalId().compareTo(pid) != 0) {
						List<String> instancePath = _refToPathOfInstance.get(pid);
						_refToPathOfInstance.put(_refMajidToPid.get(mid).getPhysicalId(), instancePath);
						_refToPathOfInstance.remove(pid);
					}
				}

				// Only the instance lists go to queryInstancesInfo; the final references were
				// handled above.
				_pathOfInstances.addAll(_refToPathOfInstance.values());

				queryInstancesInfo();
				for (Entry<String, List<String>> entry : _refToPathOfInstance.entrySet()) {
					String key = entry.getKey();
					List<String> value = entry.getValue();

					// The last instance of each path points at its final reference, overwriting
					// what queryInstancesInfo set for it.
					_instToRef.put(value.get(value.size() - 1), key);
				}
			}
			
			// Parent links of single-reference inputs are recorded in the maps; the parent set is
			// discarded because no climb follows.
			if(!references.isEmpty() && expectedOccurrenceSet) {
				queryInstancesOfReferences(references, new HashSet<String>(), _instTypeList);
			}
			
			pathSet.forEach(new Consumer<byte[]>() {
				@Override
				public void accept(byte[] path) {
					int size = UUIDList.size(path);
					if (size == 0) {
						return;
					}
					if (size == 1) {
						String pid = UUIDList.getAsString(path, 0);
						if(pid != null) {
							if (!_refToPathSet.containsKey(pid)) {
								_refToPathSet.put(pid, new HashSet<>());
								// A reference already recorded keeps its entry, so a start listed
								// twice is added once.
								if (pid.compareTo(_target) != 0) {
									_depart.add(pid);
								}
							}
						}
					} else {
						String refHead = UUIDList.getAsString(path, 0);

						// The head instance is replaced by its parent reference; an unresolved
						// head drops the path.
						refHead = _instFromRef.get(refHead);
						if (refHead != null) {
							Deque<String> end = new ArrayDeque<String>();
							// Unlike the instance mode, the path's own final element ends the
							// tail.
							end.addFirst(UUIDList.getAsString(path, size - 1));

							String refStr, str;
							for (int i = size - 2; i > 0; --i) {
								str = UUIDList.getAsString(path, i);
								refStr = _instFromRef.get(str);

								if (refStr == null) {
									return;
								}

								end.addFirst(str);
								end.addFirst(refStr);
							}

							end.addFirst(UUIDList.getAsString(path, 0));

							if (!_refToPathSet.containsKey(refHead)) {
								_refToPathSet.put(refHead, new HashSet<Deque<String>>());
							}

							_refToPathSet.get(refHead).add(end);

							if (refHead.compareTo(_target) != 0) {
								_depart.add(refHead);
							}
						}
					}
				}
			});
		}
	}

	/**
	 * Resolves the from and to references of every instance in _pathOfInstances and merges them
	 * into _instFromRef and _instToRef path by path. A path is merged only if it keeps one minor
	 * version per major id, both against the pinned map and against versions retained from earlier
	 * paths in this call; a best-so-far version may displace an earlier non best-so-far one.
	 */
	private void queryInstancesInfo() throws QueryException {
		Set<String> instances = new HashSet<String>();
		for (List<String> list : _pathOfInstances) {
			instances.addAll(list);
		}

		if (instances.isEmpty()) {
			return;
		}

		// Keyed by instance pid; each result gives the instance's from and to references with
		// version details.
		Map<String, QueryReferences.Result> queryReferences = _queryFactory.queryReferences("*")
				.from(instances).run();

		Set<String> referencesToInstances = new HashSet<String>();
		for (Entry<String, QueryReferences.Result> entry : queryReferences.entrySet()) {
			QueryReferences.Result instanceReferences = entry.getValue();
			referencesToInstances.add(instanceReferences.to);
		}

		List<String> attributes = new ArrayList<String>();
		// No attributes are requested: only the returned physicalids are used, and instances whose
		// to-reference is missing from them are skipped below.
		List<QueryAttributes.Result> attributeValues = _queryFactory.QueryAttributes(attributes)
				.fromBO(referencesToInstances).run();

		Set<String> validInstancePids = new HashSet<String>();
		for (QueryAttributes.Result attributeValue : attributeValues) {
			validInstancePids.add(attributeValue.physicalid);
		}

		// Minor version retained so far for each major id met in the instance paths.
		Map<String, ObjectData> tmp_refMidToPid = new HashMap<String, ObjectData>();
		for (List<String> instancePath : _pathOfInstances) {
			// Cleared when a version conflict rejects the path; none of its links are then merged.
			boolean addInMin2Pid = true;
			// Pids displaced by a best-so-far version; removed from the _instFromRef values when
			// the path is merged.
			List<String> tmp_replacedPids = new ArrayList<String>();
			Map<String, String> tmp_instFromRef = new HashMap<String, String>();
			Map<String, String> tmp_instToRef = new HashMap<String, String>();
			String previousReferencePid;
			String lastInstance = instancePath.get(instancePath.size() - 1);

			for (String instance : instancePath) {
				QueryReferences.Result queryReferencesResult = queryReferences.get(instance);
				if (queryReferencesResult == null) {
					continue;
				}

				String referenceMidFrom = queryReferencesResult.fromMajorid;
				String pidFrom = queryReferencesResult.from;
				boolean isLastMinorVersion = queryReferencesResult.fromIsLastMinorVersion;
				int minorOrder = queryReferencesResult.fromMinorOrder;
				boolean isBSF = queryReferencesResult.fromIsBestSoFar;

				String instanceFrom = instance;

				String referenceMidTo = queryReferencesResult.toMajorid;
				String referencePidTo = queryReferencesResult.to;

				if (!validInstancePids.contains(referencePidTo)) {
					continue;
				}

				// The last instance skips the from-version checks; its to-reference is swapped for
				// the pinned minor version when its major id is pinned.
				if(instanceFrom.equals(lastInstance)) {
					if (_refMajidToPid.containsKey(referenceMidTo)) {
						ObjectData objData = _refMajidToPid.get(referenceMidTo);		
						if (objData.getPhysicalId().compareTo(referencePidTo) != 0) {
							referencePidTo = _refMajidToPid.get(referenceMidTo).getPhysicalId();
						}
					}
					
					addInstToRef(tmp_instToRef, instanceFrom, referencePidTo);
					addInstFromRef(tmp_instFromRef, instanceFrom, pidFrom);
					continue;
				}

				if (_refMajidToPid.containsKey(referenceMidFrom)) {
					// Only one minor version per major id is allowed.
					previousReferencePid = _refMajidToPid.get(referenceMidFrom).getPhysicalId();

					if (previousReferencePid.compareTo(pidFrom) != 0) {
						// Another minor version is already known: the whole path is rejected.
						addInMin2Pid = false;
						break;
					}
				}
				// We try to see if it's the last minor version (or minus version in this case)
				if (isLastMinorVersion && minorOrder == 0) {
					// Such a version is linked without being tracked in tmp_refMidToPid, so it is
					// not checked against other versions of its major id.
					addInstFromRef(tmp_instFromRef, instanceFrom, pidFrom);
				} else {
					if (tmp_refMidToPid.containsKey(referenceMidFrom)) {
						if (tmp_refMidToPid.get(referenceMidFrom).getPhysicalId().compareTo(pidFrom) != 0) {
							if (isBSF) {
								// The best-so-far version replaces the previously retained one.
								addInstFromRef(tmp_instFromRef, instanceFrom, pidFrom);
								// The earlier non best-so-far choice is dropped from the global map
								// once this path is kept.
								tmp_replacedPids.add(tmp_refMidToPid.get(referenceMidFrom).getPhysicalId());
								tmp_refMidToPid.put(referenceMidFrom, new ObjectData(pidFrom, "", isBSF));
							} else {
								// Two different non best-so-far versions: the whole path is rejected.
								addInMin2Pid = false;
								break;
							}
						} else {
							addInstFromRef(tmp_instFromRef, instanceFrom, pidFrom);
						}
					} else {
						// The choice stays for later paths in this call even if the current path
						// is rejected afterwards.
						tmp_refMidToPid.put(referenceMidFrom, new ObjectData(pidFrom, "", isBSF));
						addInstFromRef(tmp_instFromRef, instanceFrom, pidFrom);
					}
				}
			}

			// We add all the map if necessary
			if (addInMin2Pid) {
				// Removing by value drops every instance link that pointed to a displaced version
				// before the new links are added.
				_instFromRef.values().removeAll(tmp_replacedPids);
				_instToRef.putAll(tmp_instToRef);
				_instFromRef.putAll(tmp_instFromRef);			}
		}
	}

	/**
	 * Looks up the major id and best-so-far flag of each reference on the result paths and pins
	 * new major ids with the modeler name. A major id already pinned to another pid throws, and
	 * entries added earlier in the loop stay in the map.
	 */
	private void updateObjectDataMapFromMajId(Set<String> mid_to_pid) throws Exception {
		List<QueryReferencesWithSeveralMinorVersions.Result> queryResults = _queryFactory
				.QueryReferencesWithSeveralMinorVersions().from(mid_to_pid).run();

		for (QueryReferencesWithSeveralMinorVersions.Result qResult : queryResults) {
			String pid = qResult.physicalid;
			String mid = qResult.majorid;
			boolean isbsf = qResult.isbsf;
			if (_refMajidToPid.containsKey(mid) && _refMajidToPid.get(mid).getPhysicalId().compareTo(pid) != 0) {
				throw new Exception(
						"Error: adding an other minor version of the following reference: mid = " + mid + " pid = " + pid + " isbestsofar = "
								+ isbsf);
			} else if (!_refMajidToPid.containsKey(mid)) {
				_refMajidToPid.put(mid, new ObjectData(pid, _modelerName, isbsf));
			}
		}
	}
}
