/*
 * Completes a product selection in four chained stages. It expands the selected products into the
 * product set, runs the both-sides fastener analysis, navigates from the products to processes,
 * then expands by one level the processes whose V_discipline matches '*ElementaryEndItem'. Setting
 * UserDefCompletionStop to "A1|step" ends the chain after the named step. Production systems and
 * resources pass through untouched, and all four sets are written to outputData however far the
 * chain got.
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

public class A1Completion implements CompletionService  {

  /**
   * Compared case-insensitively with the part of UserDefCompletionStop before the pipe; only this
   * value lets a stop take effect here.
   */
  private static final String A1CompletionID="A1";

  public void run(final CompletionContext context, final InputData inputData, final OutputData outputData) throws Exception {
    NavigationSet allProducts = inputData.getNavigationSet("allProducts");
    NavigationSet selectedProducts = inputData.getNavigationSet("selectedProducts");
    NavigationSet allProcesses = inputData.getNavigationSet("allProcesses");
    NavigationSet allProductionSystems = inputData.getNavigationSet("allProductionSystems");
    NavigationSet allResources = inputData.getNavigationSet("allResources");

    // // For Debug Environment variable UserDefCompletionStop can be used
    String stopcompletion = System.getenv().get("UserDefCompletionStop");
    // These empty defaults match no ID, so with the variable unset every step runs.
    String stopA1 = "";
    String stopstep = "";
    if (stopcompletion != null) {
      // The variable holds "ID|step"; a value without a pipe leaves the step empty.
      String[] stops = stopcompletion.split("\\|");
      stopA1 = stops[0];
      stopstep = stops.length > 1 ? stops[1] : "";
    }

    // ______________________ Merged inside Expand Service _______________________________
    // Final = Final + ALLSEL
    // Final = Final + ALLSEL->PC_BOM
    // Final = Final + ExpandAll(ALLSEL->PC_BOM)
    // Final = Final + ALLSEL->PC_BOM->ALT
    // ___________________________________________________________________________________
    DebugTimer expandProductTimer = new DebugTimer(context, 0, "PRD = PRD + ExpandAll(SEL_PRD)", true);
    // Depth 0 goes with the ExpandAll label; the expansion starts from the selected products and
    // is merged into the whole product set.
    allProducts = allProducts.merge(ExpandPrimitives.expandProduct(context,selectedProducts,0));
    expandProductTimer.complete();
    // A guard passes unless both the ID and this step name match, ignoring case:
    // "a1|EXPANDPRODUCT" stops here, while "A3-1|expandProduct" or a bare "A1" does not.
    if(!stopA1.equalsIgnoreCase(A1CompletionID) || !stopstep.equalsIgnoreCase("expandProduct")){
      DebugTimer fastenersTimer = new DebugTimer(context, 0, "PRD = PRD + FA_Part->Fix C2(PRD) & PRD = PRD + FA_Fix->Part(PRD)", true);
      // The result replaces allProducts instead of being merged, so it must hold the whole product
      // set.
      allProducts = NavigationPrimitives.fastenersAnalysisBothSides(context, allProducts);
      fastenersTimer.complete();
      if(!stopA1.equalsIgnoreCase(A1CompletionID) || !stopstep.equalsIgnoreCase("fastenersAnalysisBothSides")){
        final boolean[] pruneArray = {true, true, true};
        final DebugTimer processTimer = new DebugTimer(context, 0, "PRCS = PRCS + SmartCompletionProduct->Process(PRD)", true);
        // Starts from the product set widened by the fastener step, so this has to come after it
        // to reach processes of those products.
        allProcesses = allProcesses.merge(NavigationPrimitives.navigateFromProductToProcess(context,allProducts, pruneArray));
        processTimer.complete();
        if(!stopA1.equalsIgnoreCase(A1CompletionID) || !stopstep.equalsIgnoreCase("navigateFromProductToProcess")){
          DebugTimer cutOccurencesTimer = new DebugTimer(context, 0, "TMP = SELECT IN (PRCS) WHERE (attribute[PLMEntity.V_discipline]~~'*ElementaryEndItem')", true);
          // Filters allProcesses after the merge above, so processes found in that step can be
          // selected.
          final NavigationSet tmp = FilterServices.cutOccurrences(context, allProcesses, "attribute[PLMEntity.V_discipline]~~'*ElementaryEndItem'");
          cutOccurencesTimer.complete();
          final DebugTimer expandProcessTimer = new DebugTimer(context, 0, "PRCS = PRCS + Expand+1(TMP)", true);
          // Depth 1 adds one level below each filtered process, as the Expand+1 label says, merged
          // back into allProcesses.
          allProcesses = allProcesses.merge(ExpandPrimitives.expandProcess(context, tmp,1));
          expandProcessTimer.complete();
        }
      }
    }
    // These writes sit outside the guards, so all four keys are written even when a stop ends the
    // chain early.
    outputData.add("product", allProducts);
    outputData.add("process", allProcesses);
    outputData.add("productionSystem", allProductionSystems);
    outputData.add("resource", allResources);
  }
}
