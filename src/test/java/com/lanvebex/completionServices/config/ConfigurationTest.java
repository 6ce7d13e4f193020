/*
 * Checks the configuration code against src/test/resources/config.data: occurrence validation
 * under a compiled filter, model rules that widen a filter, and the vault pattern for a search. A
 * single Context and one M1QueryFactory built on it serve every test. The two occurrences cover
 * both branches: the first runs through instance 0B02 and the second through 0B04.
 */
package com.lanvebex.completionServices.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.lanvebex.completion.service.MultiVaultManagement;
import com.lanvebex.completionServices.queries.QueryFactory;
import com.lanvebex.completionServices.queriesM1.M1QueryFactory;
import com.lanvebex.i3dx.completion.api.Occurrence;
import com.lanvebex.i3dx.completion.factory.OccurrenceFactory;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import matrix.db.Context;

import org.junit.jupiter.api.Test;

/** The configuration code on src/test/resources/config.data: RED shows 0B02, BLUE shows 0B04. */
class ConfigurationTest {

  /**
   * Pads a short suffix with the 28 zeros that lead every pid in the data file.
   */
  static String p(String suffix) {
    return "0000000000000000000000000000" + suffix;
  }

  /**
   * Builds one occurrence path from pid suffixes, in the given order.
   */
  static Occurrence occ(String... suffixes) {
    return OccurrenceFactory.buildOccurrence(Arrays.stream(suffixes).map(ConfigurationTest::p).toList());
  }

  /** The compiled forms of the filters "options=RED;models=" and "options=RED;models=" + the model 0901, in the current view. */
  static final String RED = "666C740100016F7074696F6E733D5245443B6D6F64656C733D";
  /**
   * The appended hex names the model. Model tests swap its final byte pair to name other models.
   */
  static final String RED_WITH_MODEL = RED + "3030303030303030303030303030303030303030303030303030303030393031";
  /** The compiled form of "options=BLUE;models=". */
  static final String BLUE = "666C740100016F7074696F6E733D424C55453B6D6F64656C733D";

  final Context context;
  final M1QueryFactory factory;
  /**
   * Arrays.asList gives a fixed-size list, so any validator that tried to change it in place would
   * throw.
   */
  final List<Occurrence> occurrences = Arrays.asList(occ("0A01", "0B02", "0A02", "0B03", "0A03"), occ("0A01", "0B04", "0A04"));

  ConfigurationTest() throws Exception {
    context = new Context("src/test/resources/config.data", "test");
    factory = new M1QueryFactory(context);
  }

  @Test
  void validateKeepsTheValidPartOfAnInvalidOccurrenceUnlessTold() throws Exception {
    // With the flag false, the second occurrence is cut back to its valid prefix, the root
    // occ("0A01"), instead of being dropped.
    assertEquals(Arrays.asList(occurrences.get(0), occ("0A01")), new ValidateOccurrences(factory).validate(RED, occurrences, false));
    assertEquals(Arrays.asList(occurrences.get(0)), new ValidateOccurrences(factory).validate(RED, occurrences, true));
    // The validator is reused here to show that the earlier RED call does not carry into the later
    // BLUE call.
    ValidateOccurrences validator = new ValidateOccurrences(factory);
    validator.validate(RED, occurrences, true);
    assertEquals(Arrays.asList(occurrences.get(1)), validator.validate(BLUE, occurrences, true));
    // An odd-length string that is not a known compiled form makes validate throw, with the exact
    // message checked.
    Exception unknown = assertThrows(Exception.class, () -> new ValidateOccurrences(factory).validate("ABCDEF", occurrences, true));
    assertEquals("Unknown configuration filter", unknown.getMessage());
  }

  @Test
  void newValidateKeepsOnlyValidOccurrences() throws Exception {
    // NewValidateOccurrences takes the Context directly and has no flag. Like the true case above,
    // it drops the invalid occurrence whole.
    assertEquals(Arrays.asList(occurrences.get(0)), new NewValidateOccurrences(context).validate(RED, occurrences));
  }

  @Test
  void modelRulesExtendTheFilter() throws Exception {
    // The model's rule widens RED enough that both occurrences pass.
    assertEquals(occurrences, new ValidateOccurrences(factory).validate(RED_WITH_MODEL, occurrences, true));
    // the models 0904 (main product) and 0905 (managed root)
    assertEquals(occurrences, new ValidateOccurrences(factory).validate(RED_WITH_MODEL.replaceAll("31$", "34"), occurrences, true));
    // The same holds for model 0905, so both models extend the filter.
    assertEquals(occurrences, new ValidateOccurrences(factory).validate(RED_WITH_MODEL.replaceAll("31$", "35"), occurrences, true));
  }

  @Test
  void vaultPatternHoldsTheVaultsOfSourceAndTargetTypes() throws Exception {
    // With a null direction, only one vault comes back.
    assertEquals("vplm", MultiVaultManagement.getVaultPatternForSearch(context, "process", "product", null));
    // SourceToTarget yields two vaults whose order is not fixed, so the test compares them as a
    // set after splitting on ",".
    assertEquals(Set.of("vplm", "vplm2"), Set.of(MultiVaultManagement.getVaultPatternForSearch(context, "process", "product", QueryFactory.Direction.SourceToTarget).split(",")));
  }
}
