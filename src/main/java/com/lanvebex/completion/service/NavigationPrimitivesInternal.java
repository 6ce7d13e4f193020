/*
 * Static entry point that builds a PPR3DWKICompilStandaloneRepNavigator on the given context and
 * returns its navigateOver result for a work plan id and an operation or manufacturing plan id.
 */
package com.lanvebex.completion.service;

import com.lanvebex.completionServices.base.PPR3DWKICompilStandaloneRepNavigator;

import java.util.List;

import matrix.db.Context;

public class NavigationPrimitivesInternal {
	
	public static List<String> get3DWKICompilStandaloneRepsFromWorkPlanAndUnitOrManufPlan(Context context, String strWorkPlanId, String strOperationOrManufPlanId) throws Exception {
		
		// A new navigator is created on each call, and nothing is kept between calls.
		PPR3DWKICompilStandaloneRepNavigator navigator = new PPR3DWKICompilStandaloneRepNavigator(context);
		return navigator.navigateOver(strWorkPlanId, strOperationOrManufPlanId);
	}

}
