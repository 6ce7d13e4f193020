/*
 * Completes a product selection through the same four stages as A1Completion, then replaces the
 * product set with the result of ExpandPrimitives.keepRoot. It expands the selected products, runs
 * the both-sides fastener analysis, navigates from products to processes and expands by one level
 * the processes whose V_discipline matches '*ElementaryEndItem'. Setting UserDefCompletionStop to
 * "A3-1|step" ends the chain after the named step. Production systems and resources pass through
 * untouched, and all four sets are written to outputData in every case.
 */
package com.lanvebex.completion.scenario;

import com.lanvebex.completion.api.CompletionService;
import com.lanvebex.completion.api.InputData;
import com.lanvebex.completion.service.ExpandPrimitives;
import com.lanvebex.completion.service.FilterServices;
import com.lanvebex.completion.service.NavigationPrimitives;
import com.lanvebex.completionServices.base.DebugTimer;
import com.lanvebex.i3dx.completion.api.CompletionContext;
import com.lanvebex.i3dx.completion.api.NavigationSet;
import com.lanvebex.i3dx.completion.api.OutputData;

public class A3_1Completion implements CompletionService  {

  /**
   * Uses a hyphen where the class name has an underscore, so only "A3-1|..." in
   * UserDefCompletionStop stops this scenario.
   */
  private static final String A3_1CompletionID="A3-1";

  @Override
  public void run(final CompletionContext context, final InputData inputData, final OutputData outputData) throws Exception {
    NavigationSet allProducts = inputData.getNavigationSet("allProducts");
    NavigationSet selectedProducts = inputData.getNavigationSet("selectedProducts");
    NavigationSet allProcesses = inputData.getNavigationSet("allProcesses");
    NavigationSet allProductionSystems = inputData.getNavigationSet("allProductionSystems");
    NavigationSet allResources = inputData.getNavigationSet("allResources");

    // // For Debug Environment variable UserDefCompletionStop can be used
    String stopcompletion = System.getenv().get("UserDefCompletionStop");
    // Empty defaults match no ID, so with the variable unset every step runs.
    String stopA3_1 = "";
    String stopstep = "";
    if (stopcompletion != null) {
      // A value without "|" leaves the step empty.
      String[] stops = stopcompletion.split("\\|");
      stopA3_1 = stops[0];
      stopstep = stops.length > 1 ? stops[1] : "";
    }

    // ______________________ Merged inside Expand Service _______________________________
    // Final = Final + ALLSEL
    // Final = Final + ALLSEL->PC_BOM
    // Final = Final + ExpandAll(ALLSEL->PC_BOM)
    // Final = Final + ALLSEL->PC_BOM->ALT
    // ___________________________________________________________________________________
    DebugTimer expandProductTimer = new DebugTimer(context, 0, "PRD = PRD + ExpandAll(SEL_PRD)", true);
    // Depth 0 goes with the ExpandAll label; the result is merged into the existing product set.
    allProducts = allProducts.merge(ExpandPrimitives.expandProduct(context,selectedProducts,0));
    expandProductTimer.complete();
    // Stops only when both parts match ignoring case, e.g. "a3-1|expandproduct"; any other value
    // lets the chain go on.
    if(!stopA3_1.equalsIgnoreCase(A3_1CompletionID) || !stopstep.equalsIgnoreCase("expandProduct")){
      DebugTimer fastenersTimer = new DebugTimer(context, 0, "PRD = PRD + FA_Part->Fix C2(PRD) & PRD = PRD + FA_Fix->Part(PRD)", true);
      // Replaces allProducts outright with the returned set rather than merging.
      allProducts = NavigationPrimitives.fastenersAnalysisBothSides(context, allProducts);
      fastenersTimer.complete();
      if(!stopA3_1.equalsIgnoreCase(A3_1CompletionID) || !stopstep.equalsIgnoreCase("fastenersAnalysisBothSides")){
        final boolean[] pruneArray = {true, true, true};
        final DebugTimer processTimer = new DebugTimer(context, 0, "PRCS = PRCS + SmartCompletionProduct->Process(PRD)", true);
        // Works from the product set widened by the fastener step, so it must follow that step.
        allProcesses = allProcesses.merge(NavigationPrimitives.navigateFromProductToProcess(context,allProducts, pruneArray));
        processTimer.complete();
        if(!stopA3_1.equalsIgnoreCase(A3_1CompletionID) || !stopstep.equalsIgnoreCase("navigateFromProductToProcess")){
          DebugTimer cutOccurencesTimer = new DebugTimer(context, 0, "TMP = SELECT IN (PRCS) WHERE (attribute[PLMEntity.V_discipline] ~~ '*ElementaryEndItem')", true);
          // Reads allProcesses after the merge above, so processes just found can pass the filter.
          final NavigationSet tmp = FilterServices.cutOccurrences(context, allProcesses, "attribute[PLMEntity.V_discipline] ~~ '*ElementaryEndItem'");
          cutOccurencesTimer.complete();
          final DebugTimer expandProcessTimer = new DebugTimer(context, 0, "PRCS = PRCS + Expand+1(TMP)", true);
          // Depth 1 adds one level under each filtered process, merged back into allProcesses.
          allProcesses = allProcesses.merge(ExpandPrimitives.expandProcess(context, tmp,1));
          expandProcessTimer.complete();
          //_______________ Merged inside Expand Service _______________
          // Final = Final + ExpandAll(Keep Products)
          //_______________ Merged inside Expand Service END _______________
          if(!stopA3_1.equalsIgnoreCase(A3_1CompletionID) || !stopstep.equalsIgnoreCase("expandProcess")){
            // Runs after the process steps so that they still worked from the full product set;
            // allProducts is replaced by keepRoot's result.
            allProducts = ExpandPrimitives.keepRoot(allProducts);
          }
        }
      }
    }

    // The writes are outside every guard, so an early stop still outputs all four sets as they
    // stood.
    outputData.add("product", allProducts);
    outputData.add("process", allProcesses);
    outputData.add("productionSystem", allProductionSystems);
    outputData.add("resource", allResources);
  }
}
