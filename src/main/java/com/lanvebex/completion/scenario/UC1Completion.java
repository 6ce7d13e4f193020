/*
 * Completion scenario "UC1" that starts from the selected production systems and their
 * predecessors. It expands both, collects resources and work plans reached from the selected
 * systems and work plans reached from the predecessors, and expands those work plans. It then
 * follows the work plans to processes, expands the processes, and finally reaches and expands
 * products. Each result is merged onto the matching all-set. The UserDefCompletionStop environment
 * variable can end the chain after a named step, and for expandSystem at a chosen occurrence.
 * Every exit writes the same five keys, including "workplan".
 */
package com.lanvebex.completion.scenario;

import com.lanvebex.completion.api.CompletionService;
import com.lanvebex.completion.api.InputData;
import com.lanvebex.completion.service.ExpandPrimitives;
import com.lanvebex.completion.service.NavigationPrimitives;
import com.lanvebex.completionServices.base.DebugTimer;
import com.lanvebex.i3dx.completion.api.CompletionContext;
import com.lanvebex.i3dx.completion.api.NavigationSet;
import com.lanvebex.i3dx.completion.api.OutputData;

public class UC1Completion implements CompletionService {

	private static final String UC1CompletionID = "UC1";

	@Override
	public void run(CompletionContext context, InputData inputData, OutputData outputData) throws Exception {
		// input
		NavigationSet allProcesses    = inputData.getNavigationSet("allProcesses");
		final NavigationSet selectedProductionSystems= inputData.getNavigationSet("selectedProductionSystems");
		NavigationSet allProducts     = inputData.getNavigationSet("allProducts");
		NavigationSet allProductionSystems = inputData.getNavigationSet("allProductionSystems");
		NavigationSet allResources = inputData.getNavigationSet("allResources");
		NavigationSet allWorkPlans = inputData.getNavigationSet("allWorkPlans");

		// UserDefCompletionStop = <scenarioID>|<method>|<iteration>
		String sUserDefCompletionStop = System.getenv().get("UserDefCompletionStop");
		// An optional third part picks the iteration, which defaults to 1. Integer.parseInt throws
		// NumberFormatException when that part is not an integer.
		String UserDefCompletionStopScenarioID = "";
		String UserDefCompletionStopMethod = "";
		int UserDefCompletionScenarioIteration = 1;
		// iCounter numbers the four expandSystem stop points in execution order. It advances at
		// each one passed while the method matches but the iteration does not. For example,
		// "UC1|expandSystem|2" returns right after the selected systems are expanded. An iteration
		// below 1 or above 4 never matches, so the run completes.
		int iCounter = 1;
		if (sUserDefCompletionStop != null) {
			String[] sEnvUserDefCompletionStop = sUserDefCompletionStop.split("\\|");
			UserDefCompletionStopScenarioID = sEnvUserDefCompletionStop[0];
			UserDefCompletionStopMethod = sEnvUserDefCompletionStop.length > 1 ? sEnvUserDefCompletionStop[1] : "";
			UserDefCompletionScenarioIteration = sEnvUserDefCompletionStop.length > 2 ? Integer.parseInt(sEnvUserDefCompletionStop[2]) : 1;
		}

		DebugTimer t = new DebugTimer(context, 0, "Retrieves Predecessors from the current Production Systems selection", true);
		// PREDSYST is never merged onto an output set; it only seeds later steps. Each stop check
		// continues unless both "UC1" and its method match, ignoring case, so
		// "UC1|retrievePredecessor" writes the input sets as read.
		NavigationSet PREDSYST = NavigationPrimitives.retrievePredecessor(context, selectedProductionSystems);
		t.complete();

		// stop here if UserDefCompletionStop requests this step
		if ((!UserDefCompletionStopScenarioID.equalsIgnoreCase(UC1CompletionID)) || 
			(!UserDefCompletionStopMethod.equalsIgnoreCase("retrievePredecessor"))) {

			// Expand All Predecessors
			t = new DebugTimer(context, 0, "Expand all Predecessor System", true);
			// Like PREDSYST, this expansion only feeds the predecessor work plan navigation and is
			// not added to allProductionSystems.
			NavigationSet PREDSYSTExp = ExpandPrimitives.expandSystem(context, PREDSYST, 0);
			t.complete();
			// stop here if UserDefCompletionStop requests this step and iteration
			if ((UserDefCompletionStopScenarioID.equalsIgnoreCase(UC1CompletionID)) && 
				(UserDefCompletionStopMethod.equalsIgnoreCase("expandSystem"))) {
				// First expandSystem stop point. On a match the sets are written as read;
				// otherwise the counter moves on to 2.
				if(iCounter==UserDefCompletionScenarioIteration) {
					outputData.add("product", allProducts);
					outputData.add("process", allProcesses);
					outputData.add("productionSystem", allProductionSystems);
					outputData.add("resource", allResources);
					outputData.add("workplan", allWorkPlans);
					return;
				} else {
					iCounter = iCounter + 1;
				}
			}

			// Expand All Current selection
			t = new DebugTimer(context, 0, "Expand selected Systems", true);
			NavigationSet SELSYSTExp = ExpandPrimitives.expandSystem(context, selectedProductionSystems, 0);
			// Only the selection's expansion is merged here; selectedProductionSystems itself
			// joins just the navigation seeds below.
			allProductionSystems = allProductionSystems.merge(SELSYSTExp);
			t.complete();
			// stop here if UserDefCompletionStop requests this step and iteration
			if ((UserDefCompletionStopScenarioID.equalsIgnoreCase(UC1CompletionID)) && 
				(UserDefCompletionStopMethod.equalsIgnoreCase("expandSystem"))) {
				// Second stop point, reached with allProductionSystems already widened by the
				// expansion.
				if(iCounter==UserDefCompletionScenarioIteration) {
					outputData.add("product", allProducts);
					outputData.add("process", allProcesses);
					outputData.add("productionSystem", allProductionSystems);
					outputData.add("resource", allResources);
					outputData.add("workplan", allWorkPlans);
					return;
				} else {
					iCounter = iCounter + 1;
				}
			}

			// Navigate From Operation to CRSC		
			t = new DebugTimer(context, 0, "Operation to Resource Completion for Operations under Selected System", true);
			boolean[] stopCriterions = {false, true, true, true};
			// Seeded by the selection plus its expansion, the same union that is rebuilt as
			// allSystems below for the work plan navigation.
			NavigationSet RSC_V2 = NavigationPrimitives.navigateFromSystemToResource(context, selectedProductionSystems.merge(SELSYSTExp), stopCriterions);
			t.complete();
			// The merge comes before the stop check, so "UC1|navigateFromSystemToResource" still
			// returns the new resources, but no work plans.
			allResources = allResources.merge(RSC_V2);
			// stop here if UserDefCompletionStop requests this step
			if ((!UserDefCompletionStopScenarioID.equalsIgnoreCase(UC1CompletionID)) || 
				(!UserDefCompletionStopMethod.equalsIgnoreCase("navigateFromSystemToResource"))) {
				// Navigate From System to WorkPlan->
				NavigationSet allSystems = selectedProductionSystems.merge(SELSYSTExp);
				t = new DebugTimer(context, 0, "navigate system -> workplan", true);
				boolean[] navCriteria = { false, true };
				NavigationSet WP_SYS = NavigationPrimitives.navigateFromSystemToWorkPlan(context, allSystems, navCriteria);
				// The work plans are merged only when the navigation returns a non-null set.
				if(WP_SYS!=null){
					allWorkPlans = allWorkPlans.merge(WP_SYS);
				}
				t.complete();

				// stop here if UserDefCompletionStop requests this step
				if ((!UserDefCompletionStopScenarioID.equalsIgnoreCase(UC1CompletionID)) || 
					(!UserDefCompletionStopMethod.equalsIgnoreCase("navigateFromSystemToWorkPlan"))) {
					// Navigate From Predecessor System to WorkPlan->
					NavigationSet allPredecessors = PREDSYST.merge(PREDSYSTExp);
					t = new DebugTimer(context, 0, "navigate system -> workplan", true);
					NavigationSet WP_PREDSYS = NavigationPrimitives.navigateFromSystemToWorkPlan(context, allPredecessors, navCriteria);
					t.complete();
					// stop here if UserDefCompletionStop requests this step
					if ((!UserDefCompletionStopScenarioID.equalsIgnoreCase(UC1CompletionID)) || 
						(!UserDefCompletionStopMethod.equalsIgnoreCase("navigateFromSystemToWorkPlan"))) {
						// Expand All WorkPlan Systems From Predecessor
						t = new DebugTimer(context, 0, "Expand All WorkPlan Systems", true);
						// WP_PREDSYS and its expansion are not merged onto allWorkPlans; they only
						// join the process navigation seed built below.
						NavigationSet WP_PREDSYSExp = ExpandPrimitives.expandSystem(context, WP_PREDSYS, 0);
						t.complete();
						// stop here if UserDefCompletionStop requests this step and iteration
						if ((UserDefCompletionStopScenarioID.equalsIgnoreCase(UC1CompletionID)) && 
							(UserDefCompletionStopMethod.equalsIgnoreCase("expandSystem"))) {
							// Third stop point, returning before any work plan expansion has been
							// merged.
							if(iCounter==UserDefCompletionScenarioIteration) {
								outputData.add("product", allProducts);
								outputData.add("process", allProcesses);
								outputData.add("productionSystem", allProductionSystems);
								outputData.add("resource", allResources);
								outputData.add("workplan", allWorkPlans);
								return;
							} else {
								iCounter = iCounter + 1;
							}
						}

						// Expand All WorkPlan Systems From Current Selection
						t = new DebugTimer(context, 0, "Expand All WorkPlan Systems", true);
						NavigationSet WP_SYSExp = ExpandPrimitives.expandSystem(context, WP_SYS, 0);
						// The expansion of the selection's work plans is merged only when it is
						// non-null.
						if(WP_SYSExp != null){
							allWorkPlans = allWorkPlans.merge(WP_SYSExp);
						}
						t.complete();
						// stop here if UserDefCompletionStop requests this step and iteration
						if ((UserDefCompletionStopScenarioID.equalsIgnoreCase(UC1CompletionID)) && 
							(UserDefCompletionStopMethod.equalsIgnoreCase("expandSystem"))) {
							// Fourth and last expandSystem stop point. "UC1|expandSystem|4"
							// returns here with all work plans merged but no processes.
							if(iCounter==UserDefCompletionScenarioIteration) {
								outputData.add("product", allProducts);
								outputData.add("process", allProcesses);
								outputData.add("productionSystem", allProductionSystems);
								outputData.add("resource", allResources);
								outputData.add("workplan", allWorkPlans);
								return;
							} else {
								iCounter = iCounter + 1;
							}
						}

						// Retrieves to the Current selection workplan operations and under
						t = new DebugTimer(context, 0, "Retrieves implemented processes for all WorkPlan Operation and Children", true);
						// Processes are sought from every work plan set gathered so far:
						// predecessor work plans, their expansion, the selection's work plans and
						// their expansion.
						NavigationSet WP_selectionExp = WP_PREDSYS.merge(WP_PREDSYSExp).merge(WP_SYS).merge(WP_SYSExp);
						NavigationSet PRCS_WP = NavigationPrimitives.navigateFromWorkPlanToProcess(context, WP_selectionExp, navCriteria);
						if(PRCS_WP != null){
							allProcesses = allProcesses.merge(PRCS_WP);
						}
						t.complete();
						// stop here if UserDefCompletionStop requests this step
						if ((!UserDefCompletionStopScenarioID.equalsIgnoreCase(UC1CompletionID)) || 
							(!UserDefCompletionStopMethod.equalsIgnoreCase("navigateFromWorkPlanToProcess"))) {
							// Stopping at navigateFromWorkPlanToProcess returns the retrieved
							// processes merged but unexpanded. Otherwise only those retrieved
							// processes, not the whole allProcesses, are expanded.
							t = new DebugTimer(context, 0, "Expand All Processes retrieved from WorkPlan Systems", true);
							NavigationSet PRCS_WPExp = ExpandPrimitives.expandProcess(context, PRCS_WP, 0);
							if(PRCS_WPExp != null){
								allProcesses = allProcesses.merge(PRCS_WPExp);
							}
							t.complete();
							// stop here if UserDefCompletionStop requests this step
							if ((!UserDefCompletionStopScenarioID.equalsIgnoreCase(UC1CompletionID)) || 
								(!UserDefCompletionStopMethod.equalsIgnoreCase("expandProcess"))) {
								// Navigate from process to product
								t = new DebugTimer(context, 0, "Retrieves implemented products for all Processes", true);
								// Products are reached only from the retrieved processes and their
								// expansion. Stopping at expandProcess returns before this
								// navigation.
								boolean[] stopProcessToProductCriterias = {false, false, true};
								NavigationSet PRDS_P = NavigationPrimitives.navigateFromProcessToProduct(context, PRCS_WP.merge(PRCS_WPExp), stopProcessToProductCriterias);
								t.complete();
								if(PRDS_P != null){
									allProducts = allProducts.merge(PRDS_P);
								}
								// stop here if UserDefCompletionStop requests this step
								if ((!UserDefCompletionStopScenarioID.equalsIgnoreCase(UC1CompletionID)) || 
									(!UserDefCompletionStopMethod.equalsIgnoreCase("navigateFromProcessToProduct"))) {
									// Expand All Products
									t = new DebugTimer(context, 0, "Expand All Product", true);
									// This step is reached unless
									// "UC1|navigateFromProcessToProduct" stops the run with the
									// found products merged but unexpanded. This expansion is the
									// last step of the chain.
									NavigationSet PRDS_PExp = ExpandPrimitives.expandProduct(context, PRDS_P, 0);
									if(PRDS_PExp!=null){
										allProducts = allProducts.merge(PRDS_PExp);
									}
									t.complete();
								}
							}
						}
					}
				}
			}
		}

		// output
		outputData.add("product", allProducts);
		outputData.add("process", allProcesses);
		outputData.add("productionSystem", allProductionSystems);
		outputData.add("resource", allResources);
		outputData.add("workplan", allWorkPlans);
	}
}
