/*
 * Filters a collection of occurrences down to those that a configuration filter accepts, handing
 * the whole batch to the effectivity intersection service in one call. validate first rejects a
 * filter whose binary form is not recognised. It then reduces each occurrence's pid list to the
 * entries at odd positions and sends those paths together with the filter. Two maps filled during
 * that pass remember the neighbouring pids, so a new occurrence can be rebuilt for each path the
 * report marks Valid.
 */
package com.lanvebex.completionServices.config;

import com.lanvebex.completionServices.base.DebugTimer;
import com.lanvebex.i3dx.completion.api.Occurrence;
import com.lanvebex.i3dx.completion.factory.OccurrenceFactory;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigServicesToolbox;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;
import com.lanvebex.vplm.config.nav.effectivity.EffectivityPathInformation;
import com.lanvebex.vplm.config.nav.factory.ConfigurationNavFactory;
import com.lanvebex.vplm.config.nav.interfaces.services.IConfigEffectivitiesIntersectionsServices;
import com.lanvebex.vplm.config.nav.interfaces.services.IConfigEffectivitiesIntersectionsServices.CfgOccurenceAndFilterIntersectionReport;
import com.lanvebex.vplm.config.nav.interfaces.services.IConfigEffectivitiesIntersectionsServices.CfgPathElement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import matrix.db.Context;

public class NewValidateOccurrences {
	/**
	 * Context handed to every DebugTimer and to the intersection computation.
	 */
	private Context _ctx = null;

	public NewValidateOccurrences(Context ctx) {
		_ctx = ctx;
	}

	/**
	 * Returns newly built Occurrence objects, not the inputs. An occurrence with fewer than two
	 * pids yields no path, so it never appears in the result. Throws unless the intersection
	 * calculus reports Succeeded.
	 */
	public List<Occurrence> validate(String context, Collection<Occurrence> occurrences) throws Exception {
		checkBinary(context);
		List<Occurrence> validOccurrences = new ArrayList<Occurrence>();

		CfgOccurenceAndFilterIntersectionReport retInp = new CfgOccurenceAndFilterIntersectionReport();
		retInp.set_FilterCompiledForm(context);
		List<List<CfgPathElement>> occurrencesToIntersect = new ArrayList<List<CfgPathElement>>();
		// Both maps are keyed by the pid at an odd position. The next pid is stored only for the
		// last such position, so the trailing element can be put back during the rebuild.
		Map<String, String> mapPidToNextPid = new HashMap<String, String>();
		Map<String, String> mapPidToPreviousPid = new HashMap<String, String>();
		DebugTimer dt;
		dt = new DebugTimer(_ctx, 2, "Retrieve instance paths from occurrences", true);
		for (Occurrence occ : occurrences) {
			List<CfgPathElement> occurrenceToIntersect = new ArrayList<CfgPathElement>();
			List<String> pids = occ.getElementPids();

			// Trace for pids [A,B,C,D,E]: i=1 adds B with previous A; i=3 adds D with previous C,
			// and since 3 == 5-2 it also records next E.
			for (int i = 1; i < pids.size(); i = i + 2) {
				String pid = pids.get(i);
				occurrenceToIntersect.add(new CfgPathElement(pids.get(i)));
				mapPidToPreviousPid.put(pid, pids.get(i - 1));
				if (i == pids.size() - 2) {
					mapPidToNextPid.put(pid, pids.get(i + 1));
				}
			}
			// Dropping empty paths keeps this list aligned with the status list, which is read by
			// the same index i further down.
			if (!occurrenceToIntersect.isEmpty()) {
				occurrencesToIntersect.add(occurrenceToIntersect);
			}
		}
		dt.complete();
		retInp.set_occurrencesToIntersect(occurrencesToIntersect);

		boolean intersectIfForeignBinary = false;
		boolean intersectIfBinaryInErrorOrInvalid = false;
		boolean bIntersectIfSameStructureOnly = true;
		IConfigEffectivitiesIntersectionsServices intersectionService = new ConfigurationNavFactory()
				.getConfigEffectivitiesIntersectionsServices();
		dt = new DebugTimer(_ctx, 2, "Compute intersections with filter", true);
		CfgOccurenceAndFilterIntersectionReport intersectionReport = intersectionService
				.computeIntersectionsWithFilter(_ctx, retInp, intersectIfForeignBinary, intersectIfBinaryInErrorOrInvalid,
						bIntersectIfSameStructureOnly);
		dt.complete();
		if (intersectionReport.get_CalculsResult()
				== EffectivityPathInformation.CfgEffectivityIntersectionCalculusResult.Succeeded) {
			List<EffectivityPathInformation.CfgEffectivityValidity> statuses = intersectionReport
					.get_statusForOccurenceList();
			dt = new DebugTimer(_ctx, 2,
					"Build valid occurrences from valid instance paths", true);
			// statuses.get(i) assumes the report returns one status per submitted path, in the
			// order the paths were sent.
			for (int i = 0; i < occurrencesToIntersect.size(); i++) {
				List<CfgPathElement> pElement = occurrencesToIntersect.get(i);
				if (statuses.get(i) == EffectivityPathInformation.CfgEffectivityValidity.Valid) {
					List<String> pids = new ArrayList<String>();
					// Each odd-position pid is preceded by its recorded previous pid, and the last
					// one is followed by its next pid. For the [A,B,C,D,E] example this rebuilds
					// A,B,C,D,E.
					for (int j = 0; j < pElement.size(); j++) {
						String pid = ((CfgPathElement) pElement.get(j)).getInstcancePID();
						pids.add(mapPidToPreviousPid.get(pid));
						pids.add(pid);
						if (j == pElement.size() - 1) {
							pids.add(mapPidToNextPid.get(pid));
						}
					}
					Occurrence validOcc = OccurrenceFactory.buildOccurrence(pids);
					validOccurrences.add(validOcc);
				}
			}
			dt.complete();
		} else {
			throw new Exception("Validation of occurrences did not succeed with the following result: "
					+ intersectionReport.get_CalculsResult().toString());
		}

		return validOccurrences;
	}

	/**
	 * Looks up the expression services and asks them to identify the filter's binary form; a
	 * result of CFG_BIN_UNKNOWN aborts validation. A failure to obtain the services is rethrown
	 * wrapped in a plain Exception.
	 */
	private void checkBinary(String context) throws Exception {
		IConfigExpressionServices es;
		IConfigExpressionServices.CfgBinaryTypeAndObj type;
		try {
			es = ConfigServicesToolbox.getExpressionServices("");
		} catch (Exception e) {
			throw new Exception(e);
		}

		type = es.identifyBinary(context);
		if (IConfigExpressionServices.CfgBinaryTypeAndObj.CFG_BIN_UNKNOWN.equals(type)) {
			throw new Exception("Unknown configuration filter");
		}
	}
}
