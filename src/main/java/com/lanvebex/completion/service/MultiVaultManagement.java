/*
 * Builds a comma-separated list of vault names to limit a search. Each modeler kind ("product",
 * "process", "productionSystem", "workplan", "resource") maps to one or two dictionary classes,
 * and the vaults the dictionary retrieves for each class are merged. The source type's classes are
 * always used; the target type's classes are added only for the SourceToTarget direction. Results
 * go through a HashSet, so duplicates collapse and the joined order is not fixed.
 */
package com.lanvebex.completion.service;

import com.lanvebex.completionServices.queries.QueryFactory;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicClassItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicFactory;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicItf;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringJoiner;

import matrix.db.Context;
import matrix.util.MatrixException;

public class MultiVaultManagement {
	
	/**
	 * Fetched once when the class loads and shared by every call.
	 */
	private static final IPLMDictionaryPublicItf _dico = new IPLMDictionaryPublicFactory().getDictionary();
		
	public static String getVaultPatternForSearch(Context context, String targetType, String sourceType, QueryFactory.Direction direction) throws MatrixException {
		
		Set<String> vaults = new HashSet<>();
		List<IPLMDictionaryPublicClassItf> classes = new ArrayList<IPLMDictionaryPublicClassItf>();
			
		 // A type not listed adds no class, so it contributes no vault; if nothing is added at
		 // all, the result is an empty string.
		 switch (sourceType) {
		 case "product":
			 classes.add(_dico.getClass(context, "VPMReference"));
			 break;
		 case "process":
			 classes.add(_dico.getClass(context, "DELFmiFunctionReference"));
			 break;
		 case "productionSystem":
			 classes.add(_dico.getClass(context, "DELLmiProductionSystemReference"));
			 classes.add(_dico.getClass(context, "DELLmiOperationReference"));
			 break;
		 case "workplan":
			 classes.add(_dico.getClass(context, "DELLmiWorkPlanSystemReference"));
			 break;
		 case "resource":
			 classes.add(_dico.getClass(context, "VPMReference"));
			 break;
		 default:
		} 
		List<String> vaultsFound = new ArrayList<>();
		ArrayList<String> vaultsOut = new ArrayList<>();
		for (IPLMDictionaryPublicClassItf itf : classes) {
			// Cleared before each class so that only this class's vaults are merged into the set.
			vaultsFound.clear();
			_dico.retrieveVaults(context, itf, null, vaultsFound, vaultsOut);
			vaults.addAll(vaultsFound);
		}
		
		// Example: source "process", target "product", SourceToTarget gives the vaults of
		// DELFmiFunctionReference plus VPMReference. Both decorators pass a null direction, so
		// they get only the source type's vaults.
		if (direction != null && direction == QueryFactory.Direction.SourceToTarget) {
			// Reset classes for reference from connectionIds
			classes.clear();
			switch (targetType) {
			 case "product":
				 classes.add(_dico.getClass(context, "VPMReference"));
				 break;
			 case "process":
				 classes.add(_dico.getClass(context, "DELFmiFunctionReference"));
				 break;
			 case "productionSystem":
				 classes.add(_dico.getClass(context, "DELLmiProductionSystemReference"));
				 classes.add(_dico.getClass(context, "DELLmiOperationReference"));
				 break;
			 case "workplan":
				 classes.add(_dico.getClass(context, "DELLmiWorkPlanSystemReference"));
				 break;
			 case "resource":
				 classes.add(_dico.getClass(context, "VPMReference"));
				 break;
			 default:
			} 
			vaultsFound.clear();
			for (IPLMDictionaryPublicClassItf itf : classes) {
				vaultsFound.clear();
				_dico.retrieveVaults(context, itf, null, vaultsFound, vaultsOut);
				vaults.addAll(vaultsFound);
			}
		} 
		// Example: vaults {"v1","v2"} give "v1,v2" or "v2,v1", depending on HashSet iteration
		// order.
		StringJoiner joiner = new StringJoiner(",");
		for (String vault : vaults) {
			joiner.add(vault);
		}
		return joiner.toString();
	}
}
