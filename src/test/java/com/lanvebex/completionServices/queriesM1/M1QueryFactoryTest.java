/*
 * Exercises each M1QueryFactory query family on src/test/resources/queries.data. Every test gets a
 * fresh factory on its own Context, with the vault pattern preset to "vplm". The parameterized
 * test runs each family that has both a set variant and a chunked variant once per variant,
 * through the _useSets field. Unknown pids such as 0AFF and 0BFF are mixed into the inputs to show
 * they produce no result rather than an error. The last tests cover the chunked executor, TCL
 * parsing and DAGExpander depth.
 */
package com.lanvebex.completionServices.queriesM1;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvebex.completionServices.base.DAGExpander;
import com.lanvebex.completionServices.queries.QueryAttributes;
import com.lanvebex.completionServices.queries.QueryChildren;
import com.lanvebex.completionServices.queries.QueryFactory.FastenerRoles;
import com.lanvebex.completionServices.queries.QueryFactory.ImplementLinkRole;
import com.lanvebex.completionServices.queries.QueryParents;
import com.lanvebex.completionServices.queries.QueryReferences;
import com.lanvebex.completionServices.queries.QueryReferencesWithSeveralMinorVersions;
import com.lanvebex.i3dx.completion.api.Occurrence;
import com.lanvebex.i3dx.completion.api.SRData;
import com.lanvebex.i3dx.completion.factory.OccurrenceFactory;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import matrix.db.Context;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** Each query family on src/test/resources/queries.data; those with a set and a chunked variant run both. */
class M1QueryFactoryTest {

  static String p(String suffix) {
    return "0000000000000000000000000000" + suffix;
  }

  /**
   * Sets _useSetsInited along with _useSets so the variant the test asks for is the one that runs.
   */
  static M1QueryFactory factory(boolean useSets) throws Exception {
    M1QueryFactory factory = new M1QueryFactory(new Context("src/test/resources/queries.data", "test"));
    factory._useSetsInited = true;
    factory._useSets = useSets;
    factory.setVaultPatternForSearch("vplm");
    return factory;
  }

  @Test
  void queriesWithOneVariant() throws Exception {
    M1QueryFactory f = factory(false);
    // 0AFF is not in the data, so only the child of 0A02 comes back.
    List<QueryChildren.Result> children = f.queryChildren("VPMInstance").from(Arrays.asList(p("0A02"), p("0AFF"))).run();
    assertEquals(1, children.size());
    assertEquals(p("0B03"), children.get(0).instancePhysicalid);
    assertEquals(p("0A03"), children.get(0).childReferencePhysicalid);

    List<QueryParents.Result> parents = f.queryParents(Arrays.asList("VPMInstance")).from(Arrays.asList(p("0A02"))).run();
    assertEquals(1, parents.size());
    assertEquals(p("0B02"), parents.get(0).instancePhysicalid);
    assertEquals(p("0A01"), parents.get(0).parentReferencePhysicalid);

    // Logical id 0B92 maps to a set holding the one physical instance 0B02.
    assertEquals(Set.of(p("0B02")), f.queryInstancesFromLogicalIDs().from(Arrays.asList(p("0B92"))).run().mapLogicalIdToPhysicalIds.get(p("0B92")));
    assertEquals(Set.of(p("0C01")), f.GetPort().from(Arrays.asList(p("0A02"))).run());
    // The derivative types of FastenerInstance come back as type names, here only BoltInstance.
    assertEquals(Set.of("BoltInstance"), f.queryAllDerivativeType().fromRelations("FastenerInstance").run());

    // With 0A02 as the Target, the result is link 0C02, whose pointing path runs from the root
    // down to the door.
    List<SRData> pointing = f.implementLinkPointedToPointing(ImplementLinkRole.Target).from(Arrays.asList(p("0A02"))).run();
    assertEquals(1, pointing.size());
    assertEquals(p("0C02"), pointing.get(0).getConnectionPhysicalid());
    assertEquals(Arrays.asList(p("0A01"), p("0B02"), p("0A02")), pointing.get(0).getPathElementPhysicalIds());
  }

  @ParameterizedTest
  @ValueSource(booleans = {false, true})
  void queriesWithASetAndAChunkedVariant(boolean useSets) throws Exception {
    M1QueryFactory f = factory(useSets);
    // Results are keyed by instance pid, with "from" the parent reference and "to" the child.
    Map<String, QueryReferences.Result> references = f.queryReferences("*").from(Arrays.asList(p("0B03"))).run();
    assertEquals(p("0A02"), references.get(p("0B03")).from);
    assertEquals(p("0A03"), references.get(p("0B03")).to);
    // the port owner link C81 ends on a port, not a reference
    assertEquals(Set.of(p("0B03")), f.queryReferences("VPMReference").from(Arrays.asList(p("0B03"), p("0C81"))).run().keySet());
    // Only 0B02 exists as an instance, so the set holds just that pid.
    assertEquals(Set.of(p("0B02")), f.queryInstances().from(Arrays.asList(p("0B02"), p("0BFF"))).run());

    // the second query is built before the first runs
    QueryAttributes byName = f.QueryAttributes(Arrays.asList("attribute[PLMEntity.V_Name]")).fromBO(Arrays.asList(p("0A01"), p("0AFF")));
    QueryAttributes byType = f.QueryAttributes(Arrays.asList("type")).fromRelations(Arrays.asList(p("0B04")));
    // Each query runs against its own inputs even though both were built before either ran.
    List<QueryAttributes.Result> names = byName.run();
    assertEquals(1, names.size());
    assertEquals("Root", names.get(0).attributes.get("attribute[PLMEntity.V_Name]"));
    List<QueryAttributes.Result> types = byType.run();
    assertEquals("BoltInstance", types.get(0).attributes.get("type"));

    // Of the three references, only 0A03 has more than one minor version, so both results carry
    // its major id.
    List<QueryReferencesWithSeveralMinorVersions.Result> minors = f.QueryReferencesWithSeveralMinorVersions().from(Arrays.asList(p("0A01"), p("0A03"), p("0A04"))).run();
    assertEquals(2, minors.size());
    assertTrue(minors.stream().allMatch(r -> r.majorid.equals(p("0A03"))));

    // The pattern is widened to two vaults before the implement-link queries that follow.
    f.setVaultPatternForSearch("vplm,other");
    List<SRData> pointed = f.implementLinkPointingToPointed(ImplementLinkRole.Source, false).from(Arrays.asList(p("0C02"))).run();
    assertEquals(Arrays.asList(p("0A05")), pointed.get(0).getPathElementPhysicalIds());
    // The result is keyed by reference pid: root 0A01 owns connection 0C02.
    assertEquals(Set.of(p("0C02")), f.queryReferencesFromConnections().from(Arrays.asList(p("0C02"))).run().refPhysicalidToConnectionPhysicalidsMap.get(p("0A01")));
  }

  @Test
  void linksOfEveryKindAreRead() throws Exception {
    M1QueryFactory f = factory(false);
    // With both flags true, both link kinds come back, each under its own type name.
    Map<String, Set<String>> candidates = f.GetCandidateResourceLink().run(Set.of(p("0A01")), new boolean[] {true, true});
    assertEquals(Set.of(p("0C03")), candidates.get("CandidateResourceScopeLink"));
    assertEquals(Set.of(p("0C04")), candidates.get("CandidateResourceLink"));
    assertEquals(p("0C05"), f.fastenerLinkPointedToPointing(FastenerRoles.Context).from(Arrays.asList(p("0A02"))).run().get(0).getConnectionPhysicalid());

    // This navigator is driven directly, without a factory call. The 4 and the vault pattern go to
    // its constructor.
    M1NavigateSRPointingToPointedNoSets paths = new M1NavigateSRPointingToPointedNoSets(f.getM1Context(), 4, "vplm,other");
    paths.setInput(Arrays.asList(p("0C05")));
    // Results are grouped by the integer role key. Key 51 holds the pointing path 0A01,0B02 and
    // key 52 holds 0A05.
    Map<Integer, List<SRData>> byRole = paths.run();
    assertEquals(Arrays.asList(p("0A01"), p("0B02")), byRole.get(51).get(0).getPathElementPhysicalIds());
    assertEquals(Arrays.asList(p("0A05")), byRole.get(52).get(0).getPathElementPhysicalIds());
    // After the filter is set, the 52 entry is still returned unchanged.
    paths.setRoleFilter(52);
    assertEquals(Arrays.asList(p("0A05")), paths.run().get(52).get(0).getPathElementPhysicalIds());
  }

  @Test
  void chunksCoverEveryItemAndABlankLineIsNoResult() throws Exception {
    List<String> items = Arrays.asList("1", "2", "3", "4", "5");
    // The identity task hands back each chunk as it is. Flattening the chunks in order must give
    // back the five items exactly, with none lost, repeated or reordered.
    List<List<String>> chunks = new ChunkedExecutor<List<String>>(5, 3, 0).submit(factory(false).getM1Context(), items, (ctx, chunk) -> chunk);
    assertEquals(items, chunks.stream().flatMap(List::stream).collect(Collectors.toList()));
    // A line holding only a space makes the parser throw rather than return an empty result.
    assertThrows(TCLParser.ParseException.class, () -> new TCLParser().parse(" "));
  }

  @Test
  void expandWalksDepthFirstToTheGivenDepth() throws Exception {
    M1QueryFactory f = factory(false);
    List<Occurrence> root = Arrays.asList(OccurrenceFactory.buildOccurrence(Arrays.asList(p("0A01"))));
    // Depth 0 expands to the leaves and returns only the deepest paths, so neither the root nor
    // the intermediate path 0A01,0B02,0A02 appears.
    List<Occurrence> all = new DAGExpander(f.getM1Context(), f, Arrays.asList("VPMReference"), Arrays.asList("VPMInstance"), Arrays.asList(), "").expand(root, 0);
    assertEquals(Arrays.asList(
        OccurrenceFactory.buildOccurrence(Arrays.asList(p("0A01"), p("0B02"), p("0A02"), p("0B03"), p("0A03"))),
        OccurrenceFactory.buildOccurrence(Arrays.asList(p("0A01"), p("0B04"), p("0A04")))), all);
    // Depth 1 stops one instance below the root, so each path is three pids long.
    List<Occurrence> one = new DAGExpander(f.getM1Context(), f, Arrays.asList("VPMReference"), Arrays.asList("VPMInstance"), Arrays.asList(), "").expand(root, 1);
    assertEquals(2, one.size());
    assertEquals(3, one.get(0).getElementPids().size());
  }
}
