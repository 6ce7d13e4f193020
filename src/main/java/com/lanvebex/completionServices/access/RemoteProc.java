/*
 * Loads the scenario class named by values[0] from SCENARIO_PACKAGE by reflection and runs it on
 * the input data and completion context that IOAdapter builds. The scenario's navigation sets are
 * then decorated with connection pids and serialized with the compiled forms read back from the
 * context's filters.
 */
package com.lanvebex.completionServices.access;

import com.lanvebex.completion.api.CompletionService;
import com.lanvebex.completion.api.InputData;
import com.lanvebex.completion.internal.CompletionException;
import com.lanvebex.completion.internal.DecorationManager;
import com.lanvebex.completion.service.InitDecoration;
import com.lanvebex.i3dx.completion.api.CompletionContext;
import com.lanvebex.i3dx.completion.api.FiltersData;
import com.lanvebex.i3dx.completion.api.NavigationSet;
import com.lanvebex.i3dx.completion.api.OutputData;
import com.lanvebex.i3dx.completion.internal.NavigationSetWithConnections;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;

/**
 * The entry that the server calls: runs the scenario that values[0] names on the positional
 * values that IOAdapter reads, decorates the result sets and answers them in IOAdapter's output
 * layout, or in its error layout when anything fails.
 */
public class RemoteProc {

	private static final String SCENARIO_PACKAGE = "com.lanvebex.completion.scenario.";

	/**
	 * Must match the modeler keys IOAdapter uses for filters, since getFilters is called for each
	 * of them.
	 */
	private static final String[] MODELERS = { "process", "product", "productionSystem", "workplan", "resource" };

	public static Object[] run(Context context, Object[] values) {
		try {
			String scenarioName = (String) values[0];
			// The class needs an accessible no-argument constructor and must implement
			// CompletionService; otherwise the failure is caught below and returned in the error
			// layout.
			CompletionService scenario = (CompletionService) Class.forName(SCENARIO_PACKAGE + scenarioName).getDeclaredConstructor().newInstance();

			InputData inputData = IOAdapter.toInputData(values);
			CompletionContext completionContext = IOAdapter.toCompletionContext(context, values);
			OutputData outputData = new OutputData();
			scenario.run(completionContext, inputData, outputData);

			// Initialization comes before invoke, which returns connection pids keyed by the same
			// names as the output navigation sets.
			InitDecoration.getInstance().init();
			Map<String, Set<String>> connections = DecorationManager.getInstance().invoke(completionContext, outputData.getNavigationSets().values());

			Map<String, NavigationSetWithConnections> sets = new HashMap<>();
			for (Map.Entry<String, NavigationSet> entry : outputData.getNavigationSets().entrySet()) {
				// A set that received no connections still appears in the output, with an empty
				// connection list.
				Set<String> pids = connections.getOrDefault(entry.getKey(), Collections.emptySet());
				sets.put(entry.getKey(), new NavigationSetWithConnections(entry.getValue(), pids));
			}
			return IOAdapter.toOutputValues(sets, rootToCompiledForm(completionContext));
		} catch (CompletionException e) {
			return IOAdapter.toOutputValues(e);
		} catch (Throwable t) {
			// Reflective failures, such as an exception thrown inside the scenario's constructor,
			// arrive wrapped, so their cause is reported instead. The code becomes the cause's
			// simple class name, and a null message becomes "null".
			Throwable cause = t.getCause() != null && t instanceof ReflectiveOperationException ? t.getCause() : t;
			return IOAdapter.toOutputValues(new CompletionException(cause, "ERROR", cause.getClass().getSimpleName(), "CompletionServices", String.valueOf(cause.getMessage())));
		}
	}

	/**
	 * The compiled configuration form of each root given in the input's filter slots.
	 */
	private static Map<String, String> rootToCompiledForm(CompletionContext context) {
		Map<String, String> rootToCompiledForm = new HashMap<>();
		for (String modeler : MODELERS) {
			FiltersData filters = context.getFilters(modeler);
			for (String root : filters.getRoots()) {
				String compiledForm = filters.getFilter(root, "configuration");
				// Roots with a null or empty form are left out, so serialization writes
				// EMPTY_CESTAMP for them. A root present under two modelers keeps the later
				// modeler's form.
				if (compiledForm != null && !compiledForm.isEmpty()) {
					rootToCompiledForm.put(root, compiledForm);
				}
			}
		}
		return rootToCompiledForm;
	}
}
