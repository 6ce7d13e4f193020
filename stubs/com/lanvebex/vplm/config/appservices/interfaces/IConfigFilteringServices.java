// Stand-in for the platform's configuration services: the models a filter names, and a filter
// with the rules of the given models applied (see ConfigServicesToolbox).
package com.lanvebex.vplm.config.appservices.interfaces;

public interface IConfigFilteringServices {

  /** A model's pid and its rules. */
  class DictionaryData {
    final String modelPid;
    final String[] rules;

    public DictionaryData(String modelPid, String[] rules) {
      this.modelPid = modelPid;
      this.rules = rules;
    }
  }

  String[] extractFilterContextUUID(String filter) throws Exception;

  String prepareFilterForContext(String filter, DictionaryData[] dictionaries, boolean unused) throws Exception;
}
