package com.lanvebex.completionServices.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.lanvebex.completion.service.MultiVaultManagement;
import com.lanvebex.completionServices.base.DAGExpander;
import com.lanvebex.completionServices.config.services.ConfigCompositionRulesServices;
import com.lanvebex.completionServices.queries.QueryFactory;
import com.lanvebex.completionServices.queriesM1.M1QueryFactory;
import com.lanvebex.i3dx.completion.api.Occurrence;
import com.lanvebex.i3dx.completion.factory.OccurrenceFactory;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigServicesToolbox;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import matrix.db.Context;

import org.junit.jupiter.api.Test;

/** The configuration code on src/test/resources/config.data: RED shows 0B02, BLUE shows 0B04. */
class ConfigurationTest {

  static String p(String suffix) {
    return "0000000000000000000000000000" + suffix;
  }

  static Occurrence occ(String... suffixes) {
    return OccurrenceFactory.buildOccurrence(Arrays.stream(suffixes).map(ConfigurationTest::p).toList());
  }

  final Context context;
  final M1QueryFactory factory;
  final String red = ConfigServicesToolbox.filter(Set.of("RED"), Set.of());
  final List<Occurrence> occurrences = Arrays.asList(occ("0A01", "0B02", "0A02", "0B03", "0A03"), occ("0A01", "0B04", "0A04"));

  ConfigurationTest() throws Exception {
    context = new Context("src/test/resources/config.data", "test");
    factory = new M1QueryFactory(context);
  }

  @Test
  void validateKeepsTheValidPartOfAnInvalidOccurrenceUnlessTold() throws Exception {
    assertEquals(Arrays.asList(occurrences.get(0), occ("0A01")), new ValidateOccurrences(factory).validate(red, occurrences, false));
    assertEquals(Arrays.asList(occurrences.get(0)), new ValidateOccurrences(factory).validate(red, occurrences, true));
    Exception unknown = assertThrows(Exception.class, () -> new ValidateOccurrences(factory).validate("ABCDEF", occurrences, true));
    assertEquals("Unknown configuration filter", unknown.getMessage());
  }

  @Test
  void newValidateKeepsOnlyValidOccurrences() throws Exception {
    assertEquals(Arrays.asList(occurrences.get(0)), new NewValidateOccurrences(context).validate(red, occurrences));
  }

  @Test
  void modelRulesExtendTheFilter() throws Exception {
    String withModel = ConfigServicesToolbox.filter(Set.of("RED"), Set.of(p("0901")));
    String applied = new ConfigCompositionRulesServices().applyAllRulesOnFilter(context, withModel);
    assertEquals(occurrences, new ValidateOccurrences(factory).validate(applied, occurrences, true));
    assertEquals(occurrences, new ValidateOccurrences(factory).validate(withModel, occurrences, true));
  }

  @Test
  void expandFollowsOnlyInstancesValidForTheFilter() throws Exception {
    DAGExpander expander = new DAGExpander(context, factory, Arrays.asList("VPMReference"), Arrays.asList("VPMInstance"), Arrays.asList(), red);
    assertEquals(Arrays.asList(occurrences.get(0)), expander.expand(Arrays.asList(occ("0A01")), 0));
  }

  @Test
  void vaultPatternHoldsTheVaultsOfSourceAndTargetTypes() throws Exception {
    assertEquals("vplm", MultiVaultManagement.getVaultPatternForSearch(context, "process", "product", null));
    assertEquals(Set.of("vplm", "vplm2"), Set.of(MultiVaultManagement.getVaultPatternForSearch(context, "process", "product", QueryFactory.Direction.SourceToTarget).split(",")));
  }
}
