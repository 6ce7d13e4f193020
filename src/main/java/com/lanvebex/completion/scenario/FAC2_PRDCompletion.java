package com.lanvebex.completion.scenario;

import com.lanvebex.completion.api.CompletionService;
import com.lanvebex.completion.api.InputData;
import com.lanvebex.completion.service.NavigationPrimitives;
import com.lanvebex.completionServices.base.DebugTimer;
import com.lanvebex.i3dx.completion.api.CompletionContext;
import com.lanvebex.i3dx.completion.api.NavigationSet;
import com.lanvebex.i3dx.completion.api.OutputData;

/**
 * Scenario for parts to fasteners only, outputting only the product set.
 */
public class FAC2_PRDCompletion implements CompletionService {

public FAC2_PRDCompletion() { }

/**
 ** @param     context completion context for this run  (see {@link com.lanvebex.i3dx.completion.api.CompletionContext CompletionContext}).
 ** @param     inputData provides access to global data (all navigation sets) of the module.
 ** @param     outputData is used to push calculated data back (see {@link com.lanvebex.i3dx.completion.api.OutputData OutputData}).
 **/
  public void run( final CompletionContext context,final InputData inputData,final OutputData outputData ) throws Exception {
    NavigationSet productsinput = inputData.getNavigationSet( "selectedProducts");
    NavigationSet products;
    // fall back to all products when nothing is selected
    if(1 > productsinput.getOccurrences().size()){
      products = inputData.getNavigationSet( "allProducts");
    }
    else{
      products = productsinput;
    }
    //_______________ Merged inside Expand Service _______________
    // PRD = C2(PRD)
    // PRD = PRD + ExpandAll(C2)
    //_______________ Merged inside Expand Service END _______________
    DebugTimer partToFixtimer = new DebugTimer(context, 0, "PRD = PRD + FA_Part->Fix C2(PRD)", true);
    // Only the part-to-fastener direction is used here, not both directions.
    NavigationSet productsRes = products.merge(NavigationPrimitives.fastenersAnalysisPartsToFasteners(context,products));
    partToFixtimer.complete();
    // Only "product" is added; process, system and resource outputs are not set by this scenario.
    outputData.add("product", productsRes);




  }
}
