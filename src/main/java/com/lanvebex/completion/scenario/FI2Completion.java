/*
 * Completes from a production system selection along two branches that join in the process set.
 * One takes the processes reached from the selected systems (P_TMP1) and what getMBOMPredecessors
 * returns for them (P_TMP2). The other expands the selected systems, navigates to processes
 * (P_TMP3) and widens those by a one-level expansion of the processes whose V_Name matches
 * '*KIT*'. All three are merged into allProcesses, products are navigated from that set, and
 * expanded materializations of the processes are merged into the products. Unlike FI1Completion,
 * the expanded systems are not output: productionSystem gets allProductionSystems unchanged.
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

public class FI2Completion implements CompletionService  {

        /**
         * Matched case-insensitively against the part of UserDefCompletionStop before the pipe.
         */
        static private final String FI2CompletionID="FI2";

        public FI2Completion() { }
        public void run(final CompletionContext context, final InputData inputData, final OutputData outputData) throws Exception {

                NavigationSet allProducts = inputData.getNavigationSet("allProducts");
                NavigationSet allProcesses = inputData.getNavigationSet("allProcesses");
                NavigationSet allProductionSystems = inputData.getNavigationSet("allProductionSystems");
                NavigationSet selectedProductionSystems = inputData.getNavigationSet("selectedProductionSystems");
                NavigationSet allResources = inputData.getNavigationSet("allResources");

                // // For Debug Environment variable UserDefCompletionStop can be used
                String stopcompletion = System.getenv().get("UserDefCompletionStop");
                // Empty defaults match no ID, so with the variable unset every step runs.
                String stopFI2 = "";
                String stopstep = "";
                if (stopcompletion != null) {
                  // A value without "|" leaves the step empty.
                  String[] stops = stopcompletion.split("\\|");
                  stopFI2 = stops[0];
                  stopstep = stops.length > 1 ? stops[1] : "";
                }

                // Final = S+Kits(S) + P_TMP1 + P_TMP2
                // P+Kits(PRCS) + PRCS(SYS)
                // P_TMP1 = PRCS(sel_SYS)
                // P_TMP2 = MBOMWhere(P_TMP1)
                // S(kits(P_TMP2))
                {
                  // The same two-flag array is passed to both system-to-process navigations in
                  // this method.
                  final boolean[] pruneArray1 = {true, true};
                  DebugTimer smarttimer = new DebugTimer(context,0,"P_TMP1 = SmartCompletionSystem->Process(SEL_SYS)",true);
                  // Kept apart from allProcesses until all three temporary sets are merged
                  // together.
                  NavigationSet P_TMP1 = NavigationPrimitives.navigateFromSystemToProcess(context,selectedProductionSystems,pruneArray1);
                  smarttimer.complete();
                  // "FI2|navigateFromSystemToProcess" stops here; allProcesses and allProducts
                  // then go out unchanged, since nothing was merged yet.
                  if(!stopFI2.equalsIgnoreCase(FI2CompletionID) || !stopstep.equalsIgnoreCase("navigateFromSystemToProcess")){
                    DebugTimer predtimer = new DebugTimer(context,0,"P_TMP2 = GetMBOMPredecessorsAllLevel(P_TMP1)",true);
                    // Depth 0 goes with the AllLevel label; P_TMP2 stays separate until the joint
                    // merge.
                    NavigationSet P_TMP2 = NavigationPrimitives.getMBOMPredecessors(context,P_TMP1,0);
                    predtimer.complete();
                    {
                      if(!stopFI2.equalsIgnoreCase(FI2CompletionID) || !stopstep.equalsIgnoreCase("getMBOMPredecessors")){
                        DebugTimer expandtimer = new DebugTimer(context,0,"S_TMP1 = ExpandAll(SEL_SYS)",true);
                        // Expands the selection from scratch, not from allProductionSystems; this
                        // set is used only to find P_TMP3 and is not output.
                        NavigationSet S_TMP1 = ExpandPrimitives.expandSystem(context,selectedProductionSystems,0);
                        expandtimer.complete();
                        if(!stopFI2.equalsIgnoreCase(FI2CompletionID) || !stopstep.equalsIgnoreCase("expandSystem")){
                          DebugTimer smarttimer2 = new DebugTimer(context,0,"P_TMP3 = SmartCompletionSystem->Process(S_TMP1)",true);
                          NavigationSet P_TMP3 = NavigationPrimitives.navigateFromSystemToProcess(context,S_TMP1,pruneArray1);
                          smarttimer2.complete();
                          // Reuses the step name checked at the first guard, so a value naming
                          // that step never gets this far and this guard always passes.
                          if(!stopFI2.equalsIgnoreCase(FI2CompletionID) || !stopstep.equalsIgnoreCase("navigateFromSystemToProcess")){
                            DebugTimer tmptimer = new DebugTimer(context,0,"SELECT IN (P_TMP3) WHERE (attribute[PLMEntity.V_Name] ~~ '*KIT*')",true);
                            // Filters only P_TMP3, so processes in P_TMP1 or P_TMP2 are not
                            // expanded as kits.
                            NavigationSet P_TMP4 = FilterServices.cutOccurrences(context,P_TMP3,"attribute[PLMEntity.V_Name] ~~ '*KIT*'");
                            tmptimer.complete();
                            DebugTimer line14timer = new DebugTimer(context,0,"P_TMP3 = P_TMP3 + Expand+1(P_TMP4)",true);
                            // P_TMP3 is reassigned to also hold the one-level children of its kit
                            // processes.
                            P_TMP3 = P_TMP3.merge(ExpandPrimitives.expandProcess(context,P_TMP4,1));
                            line14timer.complete();
                            // "FI2|expandProcess" stops before the joint merge, so none of the
                            // three temporary sets reaches the output.
                            if(!stopFI2.equalsIgnoreCase(FI2CompletionID) || !stopstep.equalsIgnoreCase("expandProcess")){
                              DebugTimer line15timer = new DebugTimer(context,0,"PRCS = PRCS + P_TMP1 + P_TMP2 + P_TMP3",true);
                              // The merges chain left to right onto allProcesses; this is the only
                              // place the temporaries join the result.
                              allProcesses = allProcesses.merge(P_TMP1).merge(P_TMP2).merge(P_TMP3);
                              line15timer.complete();
                              // Final = Final +P+Kits(PRCS)
                              {
                                final boolean[] pruneArray2 = {false, false,true};
                                DebugTimer line16timer = new DebugTimer(context,0,"PRD = SmartCompletionProcess->Product(PRCS)",true);
                                // Works from the merged process set, so products linked to
                                // processes from any of the three branches are reached.
                                allProducts = allProducts.merge(NavigationPrimitives.navigateFromProcessToProduct(context,allProcesses,pruneArray2));
                                line16timer.complete();
                                // Final = Final +PRD(PRCS)
                                if(!stopFI2.equalsIgnoreCase(FI2CompletionID) || !stopstep.equalsIgnoreCase("navigateFromProcessToProduct")){
                                  DebugTimer materializationtimer = new DebugTimer(context,0,"TMP=GetMaterialisation(PRCS)",true);
                                  // Reads the final merged process set; tmp serves only as the
                                  // roots of the expansion below.
                                  NavigationSet tmp = NavigationPrimitives.GetPRDMaterializationFromPRCS(context,allProcesses);
                                  materializationtimer.complete();
                                  //_______________ Merged inside Expand Service Start _______________
                                  // PRD = PRD + Final(TMP)
                                  // PRD = PRD + ExpandAll(TMP)
                                  //_______________ Merged inside Expand Service END _______________
                                  DebugTimer line17timer = new DebugTimer(context,0,"PRD = PRD + ExpandAll(TMP)",true);
                                  // Depth 0 goes with the ExpandAll label; the result is merged
                                  // into allProducts.
                                  allProducts = allProducts.merge(ExpandPrimitives.expandMultiRoot(context,tmp,0));
                                  line17timer.complete();
                                }
                              }
                            }
                          }
                        }
                      }
                    }
                  }
                }

                // Outside every guard, so all four keys are written even after an early stop.
                outputData.add("product", allProducts);
                outputData.add("process", allProcesses);
                outputData.add("productionSystem", allProductionSystems);
                outputData.add("resource", allResources);

        }
}
