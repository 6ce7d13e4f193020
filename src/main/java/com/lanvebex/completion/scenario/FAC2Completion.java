package com.lanvebex.completion.scenario;

import com.lanvebex.completion.api.CompletionService;
import com.lanvebex.completion.api.InputData;
import com.lanvebex.completion.service.NavigationPrimitives;
import com.lanvebex.completionServices.base.DebugTimer;
import com.lanvebex.i3dx.completion.api.CompletionContext;
import com.lanvebex.i3dx.completion.api.NavigationSet;
import com.lanvebex.i3dx.completion.api.OutputData;

/**
 * Scenario adding fastener neighbours in both directions, starting from the selected products
 * only.
 */
public class FAC2Completion implements CompletionService {

public FAC2Completion() { }

/**
 ** @param     context completion context for this run  (see {@link com.lanvebex.i3dx.completion.api.CompletionContext CompletionContext}).
 ** @param     inputData provides access to global data (all navigation sets) of the module.
 ** @param     outputData is used to push calculated data back (see {@link com.lanvebex.i3dx.completion.api.OutputData OutputData}).
 **/
  public void run( final CompletionContext context,final InputData inputData,final OutputData outputData ) throws Exception {
    NavigationSet allProducts = inputData.getNavigationSet( "allProducts");
    NavigationSet selectedProducts = inputData.getNavigationSet( "selectedProducts");
    NavigationSet allProcesses = inputData.getNavigationSet( "allProcesses");
    NavigationSet allProductionSystems = inputData.getNavigationSet( "allProductionSystems");
    NavigationSet allResources = inputData.getNavigationSet( "allResources");
    // prod=prod+ProdPart(prod)+PartProd(prod)
    DebugTimer ProdPartPartProdTimer = new DebugTimer(context, 0, "PRD = PRD + FA_Part->Fix C2(SEL_PRD) & PRD = PRD + FA_Fix->Part(PRD)", true);
    // Starts from the selection, not from all products, and merges the result into allProducts.
    allProducts = allProducts.merge(NavigationPrimitives.fastenersAnalysisBothSides(context,selectedProducts));
    ProdPartPartProdTimer.complete();
    // The three sets other than products are passed through unchanged.
    outputData.add("product", allProducts);
    outputData.add("process", allProcesses);
    outputData.add("productionSystem", allProductionSystems);
    outputData.add("resource", allResources);
  }
}
