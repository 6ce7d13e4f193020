/*
 * Converts between the positional Object[] the server exchanges and the completion API's types.
 * toInputData turns each modeler's selected and full occurrence lists into named navigation sets.
 * toCompletionContext builds per-modeler configuration filters from the root and compiled-form
 * slots, and queries the database for the objects behind every occurrence pid. The toOutputValues
 * methods go the other way: they write each modeler's occurrences and connections as
 * "pid|compiledForm" strings, or build an error layout. Input slots come in groups of four per
 * modeler (process 1–4, product 5–8, productionSystem 9–12, workplan 13–16, resource 17–20):
 * selected occurrences, all occurrences, roots, then compiled forms.
 */
package com.lanvebex.completionServices.access;

import com.lanvebex.completion.api.InputData;
import com.lanvebex.completion.internal.CompletionException;
import com.lanvebex.completion.internal.InputDataImpl;
import com.lanvebex.completion.service.MultiVaultManagement;
import com.lanvebex.i3dx.completion.api.CompletionContext;
import com.lanvebex.i3dx.completion.api.FiltersData;
import com.lanvebex.i3dx.completion.api.NavigationSet;
import com.lanvebex.i3dx.completion.api.Occurrence;
import com.lanvebex.i3dx.completion.factory.CompletionContextFactory;
import com.lanvebex.i3dx.completion.factory.FiltersDataFactory;
import com.lanvebex.i3dx.completion.factory.NavigationSetFactory;
import com.lanvebex.i3dx.completion.factory.OccurrenceFactory;
import com.lanvebex.i3dx.completion.internal.NavigationSetWithConnections;
import com.lanvebex.i3dx.completion.internal.ObjectData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.db.Query;
import matrix.db.QueryIterator;
import matrix.util.MatrixException;
import matrix.util.StringList;

public class IOAdapter {

	private static final String[] EMPTY_STRING_ARRAY = new String[0];

	/**
	 * Written after "|" for any pid that the root-to-compiled-form map lacks, so every serialized
	 * element keeps the pid|form shape.
	 */
	private static final String EMPTY_CESTAMP = "00000000000000000000000000000000";

	private static final String PID_SELECTABLE = "physicalid";

	private static final String MAJORID = "majorid";

	private static final String ISBSF = "isbestsofar";

	private static final String MINORORDER_SELECTABLE = "minororder";

	private static final String ISLASTMINOR_SELECTABLE = "attribute[PLMReference.V_isLastMinorVersion]";

	/**
	 * PAGE_SIZE is the page size given to the query iterator. BULK_SIZE caps how many pids go into
	 * one matchlist where clause, so 130 usable pids give three queries of 60, 60 and 10.
	 */
	private static final short PAGE_SIZE = 60;
	private static final int BULK_SIZE = 60;

	/**
	 * Only the occurrence slots (1, 2, 5, 6, 9, 10, 13, 14, 17, 18) are read here; the root and
	 * compiled-form slots feed toCompletionContext. A slot that is not a String[] yields an empty
	 * navigation set rather than an error.
	 */
	public static InputData toInputData(Object[] values) {

		Map<String, NavigationSet> navigationSetMap = new HashMap<>(10);

		// STEP 2 : Construction of Processes navigation sets
		navigationSetMap.put("selectedProcesses", NavigationSetFactory.buildNavigationSetFromListOfOccurrences("process", parseOccurrences(toStringArray(values[1]))));
		navigationSetMap.put("allProcesses", NavigationSetFactory.buildNavigationSetFromListOfOccurrences("process", parseOccurrences(toStringArray(values[2]))));

		// STEP 3 : Construction of Product navigation sets
		navigationSetMap.put("selectedProducts", NavigationSetFactory.buildNavigationSetFromListOfOccurrences("product", parseOccurrences(toStringArray(values[5]))));
		navigationSetMap.put("allProducts", NavigationSetFactory.buildNavigationSetFromListOfOccurrences("product", parseOccurrences((toStringArray(values[6])))));

		// STEP 4 : Construction of Production System navigation sets
		navigationSetMap.put("selectedProductionSystems", NavigationSetFactory.buildNavigationSetFromListOfOccurrences("productionSystem", parseOccurrences(toStringArray(values[9]))));
		navigationSetMap.put("allProductionSystems", NavigationSetFactory.buildNavigationSetFromListOfOccurrences("productionSystem", parseOccurrences((toStringArray(values[10])))));

		// STEP 5 : Construction of WorkPlan navigation sets
		navigationSetMap.put("selectedWorkPlans", NavigationSetFactory.buildNavigationSetFromListOfOccurrences("workplan", parseOccurrences(toStringArray(values[13]))));
		navigationSetMap.put("allWorkPlans", NavigationSetFactory.buildNavigationSetFromListOfOccurrences("workplan", parseOccurrences((toStringArray(values[14])))));

		// STEP 6 : Construction of Resource navigation sets
		navigationSetMap.put("selectedResources", NavigationSetFactory.buildNavigationSetFromListOfOccurrences("resource", parseOccurrences(toStringArray(values[17]))));
		navigationSetMap.put("allResources", NavigationSetFactory.buildNavigationSetFromListOfOccurrences("resource", parseOccurrences((toStringArray(values[18])))));

		return new InputDataImpl(navigationSetMap);

	}

	/**
	 * Filters and object data are keyed by the same five modeler names that toInputData uses as
	 * navigation set kinds. Any MatrixException from a query ends the whole conversion.
	 */
	public static CompletionContext toCompletionContext(Context context, Object[] values) throws MatrixException {

		Map<String, FiltersData> filters = new HashMap<>();
		
		// Slots 3 and 4 are parallel arrays: the compiled form at index i belongs to the root at
		// index i.
		filters.put("process",
				createFiltersData(
						toStringArray(values[3]),
						toStringArray(values[4])
				)
		);
	
		filters.put(
				"product",
				createFiltersData(
						toStringArray(values[7]),
						toStringArray(values[8])
				)
		);
		
		filters.put(
				"productionSystem",
				createFiltersData(
						toStringArray(values[11]),
						toStringArray(values[12])
				)
		);
	
		filters.put(
				"workplan",
				createFiltersData(
						toStringArray(values[15]),
						toStringArray(values[16])
				)
		);
		
		filters.put(
				"resource",
				createFiltersData(
						toStringArray(values[19]),
						toStringArray(values[20])
				)
		);
		
		// Shared by all five fillObjectDataMap calls and keyed by majorid, so a majorid returned
		// again by a later query replaces the earlier ObjectData.
		Map<String, ObjectData> objectDataMap = new HashMap<>();

		fillObjectDataMap(context, "process", getBOPids(values[1], values[2]),  objectDataMap);
		fillObjectDataMap(context, "product", getBOPids(values[5], values[6]), objectDataMap);
		fillObjectDataMap(context, "productionSystem", getBOPids(values[9], values[10]), objectDataMap);
		fillObjectDataMap(context, "workplan", getBOPids(values[13], values[14]), objectDataMap);
		fillObjectDataMap(context, "resource", getBOPids(values[17], values[18]), objectDataMap);

		return CompletionContextFactory.createCompletionContext(
				context,
				filters,
				objectDataMap);

	}
	
	/**
	 * Each raw slot that is not a String[] counts as empty, so getBOPids(null, arr) reads only
	 * arr.
	 */
	private static Set<String> getBOPids(Object... value) {
		return getBOPids(toStringArrays(value));
	}

	private static Set<String> getBOPids(String[]... values) {

		Set<String> pids = new HashSet<>();

		for (String[] extractedOccursArray : values) {
			for (String occurs : extractedOccursArray) {
				// Pattern.quote is required because split takes a regex, and a bare "|" matches
				// the empty string, which would split between every character.
				String[] pidToCf = occurs.split(Pattern.quote("|"));
				//Skip cf
				for (int i = 0 ; i < pidToCf.length ; i+=2) {
					pids.add(pidToCf[i]);
				}
			}
		}

		return pids;

	}

	private static List<Occurrence> parseOccurrences(String[] occurrences) {
		List<Occurrence> list = new ArrayList<>(occurrences.length);
		for (String occurrence : occurrences) {
			// Unlike getBOPids, this hands the whole token list to the factory, compiled forms
			// included.
			list.add(
					OccurrenceFactory.buildOccurrence(
							Arrays.asList(occurrence.split(Pattern.quote("|")))
					)
			);
		}
		return list;
	}

	private static String[] toStringArray(final Object o) {
		if (o instanceof String[]) {
			return (String[]) o;
		}
		return new String[0];
	}

	private static String[][] toStringArrays(final Object... o) {
		String[][] result = new String[o.length][];
		for(int i = 0 ; i < o.length ; i++) {
			result[i] = toStringArray(o[i]);
		}
		return result;
	}

	/**
	 * Each root gets its compiled form under the "configuration" key, which RemoteProc reads back
	 * with the same key when it builds the output map.
	 */
	private static FiltersData createFiltersData(String[] roots, String[] compiledForms) {
		FiltersData filtersData = FiltersDataFactory.createFiltersData();
		buildRootToCompiledForm(roots, compiledForms)
				.forEach((root, compiledForm) -> filtersData.setFilter(root, "configuration", compiledForm));
		return filtersData;
	}

	private static Map<String, String> buildRootToCompiledForm(String[] roots, String[] compiledForms) {
		// A root listed twice keeps the compiled form of its last position.
		Map<String, String> rootToCompiledForm = new HashMap<>();
		for(int i = 0; i< roots.length; i++) {
			rootToCompiledForm.put(roots[i], compiledForms[i]);
		}
		return rootToCompiledForm;
	}

	/**
	 * For each modeler in the order process, product, productionSystem, workplan, resource, an
	 * occurrences array and then a connections array fill slots 0–9. Four empty strings follow for
	 * status, code, catalog and params. A modeler absent from connectionsSets gets two empty
	 * arrays.
	 */
	public static Object[] toOutputValues(Map<String, NavigationSetWithConnections> connectionsSets, Map<String, String> rootToCompiledForm) {

		Object[] values = new Object[14];

		values[0] = serializeOccurrencesIfDefined(connectionsSets.get("process"), rootToCompiledForm);
		values[1] = serializeConnectionsIfDefined(connectionsSets.get("process"), rootToCompiledForm);

		values[2] = serializeOccurrencesIfDefined(connectionsSets.get("product"), rootToCompiledForm);
		values[3] = serializeConnectionsIfDefined(connectionsSets.get("product"), rootToCompiledForm);

		values[4] = serializeOccurrencesIfDefined(connectionsSets.get("productionSystem"), rootToCompiledForm);
		values[5] = serializeConnectionsIfDefined(connectionsSets.get("productionSystem"), rootToCompiledForm);

		values[6] = serializeOccurrencesIfDefined(connectionsSets.get("workplan"), rootToCompiledForm);
		values[7] = serializeConnectionsIfDefined(connectionsSets.get("workplan"), rootToCompiledForm);

		values[8] = serializeOccurrencesIfDefined(connectionsSets.get("resource"), rootToCompiledForm);
		values[9] = serializeConnectionsIfDefined(connectionsSets.get("resource"), rootToCompiledForm);

		values[10] = ""; //status
		values[11] = ""; //code
		values[12] = ""; //catalog
		values[13] = ""; //params

		return values;

	}

	private static String[] serializeOccurrencesIfDefined(
			NavigationSetWithConnections navigationSetWithConnections, Map<String, String> rootToCompiledForm) {
				if(navigationSetWithConnections == null) {
					return EMPTY_STRING_ARRAY;
				} else {
					return serializeOccurrences(navigationSetWithConnections.getOccurrences(), rootToCompiledForm);
				}
	}

	private static String[] serializeOccurrences(final Collection<Occurrence> occurrences,
			final Map<String, String> rootToCf) {
		final String[] occurrencesSerializations = new String[occurrences.size()];
		int i = 0;
		for(final Occurrence occurrence : occurrences) {
			occurrencesSerializations[i++] = serializeOccurrence(occurrence, rootToCf);
		}
		return occurrencesSerializations;
	}

	/**
	 * Elements are joined with "," and each one is written as pid|form. For example, pids [p1, p2]
	 * with the map {p1: X} give "p1|X,p2|" followed by EMPTY_CESTAMP. An occurrence with no
	 * elements gives "".
	 */
	private static String serializeOccurrence(final Occurrence occurrence, final Map<String, String> rootToCf) {
		final StringBuilder sb = new StringBuilder();
		boolean first = true;
		for(final String pid : occurrence.getElementPids()) {
			if(first) {
				first = false;
			} else {
				sb.append(",");
			}
			sb.append(pid)
			.append("|");
			String compiledForm = rootToCf.get(pid);
			if(compiledForm == null) {
				compiledForm = EMPTY_CESTAMP;
			}
			sb.append(compiledForm);
		}
		return sb.toString();
	}

	private static String[] serializeConnectionsIfDefined(
			NavigationSetWithConnections navigationSetWithConnections, Map<String, String> rootToCompiledForm) {
				if(navigationSetWithConnections == null) {
					return EMPTY_STRING_ARRAY;
				} else {
					return serializeConnections(navigationSetWithConnections.getConnectionsPids(), rootToCompiledForm);
				}
	}

	private static final String[] serializeConnections(final Collection<String> connections, final Map<String, String> rootToCf) {
		final String[] connectionsSerializations = new String[connections.size()];
		int i = 0;
		for(final String connection : connections) {
			connectionsSerializations[i++] = serializeConnection(connection, rootToCf);
		}
		return connectionsSerializations;
	}

	private static final String serializeConnection(final String connection, final Map<String, String> rootToCf) {
		String compiledForm = rootToCf.get(connection);
		if(compiledForm == null) {
			compiledForm = EMPTY_CESTAMP;
		}
		// Uses the same pid|form shape as one occurrence element, so a connection "c9" with no
		// mapping gives "c9|" followed by EMPTY_CESTAMP.
		return connection + "|" + compiledForm;
	}

	/**
	 * Twelve slots: eight empty arrays, then the exception's status, code, catalog and params.
	 */
	public static Object[] toOutputValues(final CompletionException exception) {
		final Object[] outputValues = new Object[12];
		outputValues[0] = EMPTY_STRING_ARRAY; // Output 1
		outputValues[1] = EMPTY_STRING_ARRAY; // Output 2
		outputValues[2] = EMPTY_STRING_ARRAY; // Output 3
		outputValues[3] = EMPTY_STRING_ARRAY; // Output 4
		outputValues[4] = EMPTY_STRING_ARRAY; // Output 5
		outputValues[5] = EMPTY_STRING_ARRAY; // Output 6
		outputValues[6] = EMPTY_STRING_ARRAY; // Output 7
		outputValues[7] = EMPTY_STRING_ARRAY; // Output 8
		outputValues[8] = exception.getStatus(); // Output 9
		outputValues[9] = exception.getCode(); // Output 10
		outputValues[10] = exception.getCatalog(); // Output 11
		outputValues[11] = exception.getParams(); // Output 12
		return outputValues;
	}

	/**
	 * The pid is written unescaped between single quotes in a comma-separated matchlist. A null or
	 * empty pid, or one containing a quote, backslash or comma, is therefore left out of the
	 * query.
	 */
	private static boolean isQuotableInMatchlist(String pid) {
		return pid != null && !pid.isEmpty() && pid.indexOf('\'') < 0 && pid.indexOf('\\') < 0 && pid.indexOf(',') < 0;
	}

	private static void fillObjectDataMap(Context context, String type, Collection<String> pids, Map<String, ObjectData> objectDataMap) throws MatrixException {

		final String isLastMinorVersionExpr     = ISLASTMINOR_SELECTABLE + "=='FALSE'";
		final String minorOrderExpr             = MINORORDER_SELECTABLE + "!=0";
		// Joined with a batch of pids a and b, this gives
		// "(((attribute[PLMReference.V_isLastMinorVersion]=='FALSE') OR (minororder!=0))) AND
		// (physicalid matchlist 'a,b' ',')".
		final String wTailChunk                 = "((" + isLastMinorVersionExpr + ") OR (" + minorOrderExpr + "))";

		final StringList selectables = new StringList();
		selectables.addElement(PID_SELECTABLE);
		selectables.addElement(MAJORID);
		selectables.addElement(ISBSF);

		Iterator<String> itPid = pids.iterator();
		while (itPid.hasNext()) {

			StringBuilder whereBuilder = new StringBuilder();
			whereBuilder.append("(").append(wTailChunk).append(") AND (");
			whereBuilder.append(PID_SELECTABLE).append(" matchlist '");
			
			// i counts only the pids actually written, so skipped pids don't use up a batch, and a
			// comma goes only between written pids.
			int i = 0;
			while (i < BULK_SIZE && itPid.hasNext()) {
				String pid = itPid.next();
				if (!isQuotableInMatchlist(pid)) {
					continue;
				}
				if (i > 0) {
					whereBuilder.append(",");
				}
				whereBuilder.append(pid);
				i++;
			}

			// i is 0 only when the iterator ran out before any usable pid, so no query is issued
			// and the outer loop then ends.
			if (i == 0) {
				continue;
			}

			// Closes the quoted pid list, passes "," as the matchlist separator, then closes the
			// AND group.
			whereBuilder.append("' ',')");

			Query query = new Query();

			// Looked up for each batch with the modeler type; an empty pattern falls back to the
			// "vplm" vault.
			String vaultPattern = MultiVaultManagement.getVaultPatternForSearch(context, type, type, null);

			if (vaultPattern.isEmpty()) {
				vaultPattern = "vplm";
			}

			query.setVaultPattern(vaultPattern);

			query.setWhereExpression(whereBuilder.toString());

			final QueryIterator queryIterator = query.getIterator(context, selectables, PAGE_SIZE);

			try {
				while (queryIterator.hasNext()) {
					final BusinessObjectWithSelect objectWithSelect = (BusinessObjectWithSelect) queryIterator.next();
					final String pid = objectWithSelect.getSelectData(PID_SELECTABLE);
					final String majid = objectWithSelect.getSelectData(MAJORID);
					final String isbsf = objectWithSelect.getSelectData(ISBSF);
					// A row missing its pid, majorid or isbestsofar value aborts the whole
					// conversion rather than being skipped.
					if (pid == null || pid.isEmpty() || majid == null || majid.isEmpty() || isbsf == null || isbsf.isEmpty()) {
						throw new MatrixException("Pid, or Mid or IsBSF are empty or null !! pid = " + pid);
					}
					final ObjectData objectData = new ObjectData(pid, type, Boolean.parseBoolean(isbsf));
					objectDataMap.put(majid, objectData);
				}
			} finally {
				// Runs even when the check above throws.
				queryIterator.close();
			}
		}
	}

}
