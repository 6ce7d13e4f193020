// Stand-in for the platform's configuration navigation: intersects occurrences (their instance
// paths) with a filter. An occurrence is valid when each of its instances that has an effectivity
// in the database stand-in intersects the filter (rule in ConfigServicesToolbox).
package com.lanvebex.vplm.config.nav.interfaces.services;

import com.lanvebex.vplm.config.appservices.interfaces.ConfigServicesToolbox;
import com.lanvebex.vplm.config.nav.effectivity.EffectivityPathInformation.CfgEffectivityIntersectionCalculusResult;
import com.lanvebex.vplm.config.nav.effectivity.EffectivityPathInformation.CfgEffectivityValidity;

import java.util.ArrayList;
import java.util.List;

import matrix.db.Context;
import matrix.db.Database;

public class IConfigEffectivitiesIntersectionsServices {

  /** One instance of an occurrence's path. */
  public static class CfgPathElement {
    private final String _instancePid;

    public CfgPathElement(String instancePid) {
      _instancePid = instancePid;
    }

    public String getInstcancePID() {
      return _instancePid;
    }
  }

  /** What to intersect, and after computeIntersectionsWithFilter its outcome and one status per occurrence. */
  public static class CfgOccurenceAndFilterIntersectionReport {
    private String _filterCompiledForm;
    private List<List<CfgPathElement>> _occurrences = new ArrayList<>();
    private CfgEffectivityIntersectionCalculusResult _result;
    private final List<CfgEffectivityValidity> _statuses = new ArrayList<>();

    public void set_FilterCompiledForm(String filterCompiledForm) {
      _filterCompiledForm = filterCompiledForm;
    }

    public void set_occurrencesToIntersect(List<List<CfgPathElement>> occurrences) {
      _occurrences = occurrences;
    }

    public CfgEffectivityIntersectionCalculusResult get_CalculsResult() {
      return _result;
    }

    public List<CfgEffectivityValidity> get_statusForOccurenceList() {
      return _statuses;
    }
  }

  /** Fills the report; an instance unknown to the database makes its occurrence invalid. */
  public CfgOccurenceAndFilterIntersectionReport computeIntersectionsWithFilter(Context context, CfgOccurenceAndFilterIntersectionReport report,
      boolean intersectIfForeignBinary, boolean intersectIfBinaryInErrorOrInvalid, boolean intersectIfSameStructureOnly) {
    Database db = context.getDatabase();
    for (List<CfgPathElement> occurrence : report._occurrences) {
      boolean valid = true;
      for (CfgPathElement element : occurrence) {
        Database.Item instance = db.get(element.getInstcancePID());
        valid &= instance != null && ConfigServicesToolbox.isInstanceValid(instance.fields, report._filterCompiledForm);
      }
      report._statuses.add(valid ? CfgEffectivityValidity.Valid : CfgEffectivityValidity.Invalid);
    }
    report._result = CfgEffectivityIntersectionCalculusResult.Succeeded;
    return report;
  }
}
