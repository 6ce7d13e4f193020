package com.lanvebex.completionServices.queriesM1;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvebex.completionServices.base.DAGExpander;
import com.lanvebex.completionServices.queries.QueryAttributes;
import com.lanvebex.completionServices.queries.QueryChildren;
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

import matrix.db.Context;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** Each query family on src/test/resources/queries.data; those with a set and a chunked variant run both. */
class M1QueryFactoryTest {

  static String p(String suffix) {
    return "0000000000000000000000000000" + suffix;
  }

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
    List<QueryChildren.Result> children = f.queryChildren("VPMInstance").from(Arrays.asList(p("0A02"), p("0AFF"))).run();
    assertEquals(1, children.size());
    assertEquals(p("0B03"), children.get(0).instancePhysicalid);
    assertEquals(p("0A03"), children.get(0).childReferencePhysicalid);

    List<QueryParents.Result> parents = f.queryParents(Arrays.asList("VPMInstance")).from(Arrays.asList(p("0A02"))).run();
    assertEquals(1, parents.size());
    assertEquals(p("0B02"), parents.get(0).instancePhysicalid);
    assertEquals(p("0A01"), parents.get(0).parentReferencePhysicalid);

    assertEquals(Set.of(p("0B02")), f.queryInstancesFromLogicalIDs().from(Arrays.asList(p("0B92"))).run().mapLogicalIdToPhysicalIds.get(p("0B92")));
    assertEquals(Set.of(p("0C01")), f.GetPort().from(Arrays.asList(p("0A02"))).run());
    assertEquals(Set.of("BoltInstance"), f.queryAllDerivativeType().fromRelations("FastenerInstance").run());

    List<SRData> pointing = f.implementLinkPointedToPointing(ImplementLinkRole.Target).from(Arrays.asList(p("0A02"))).run();
    assertEquals(1, pointing.size());
    assertEquals(p("0C02"), pointing.get(0).getConnectionPhysicalid());
    assertEquals(Arrays.asList(p("0A01"), p("0B02"), p("0A02")), pointing.get(0).getPathElementPhysicalIds());
  }

  @ParameterizedTest
  @ValueSource(booleans = {false, true})
  void queriesWithASetAndAChunkedVariant(boolean useSets) throws Exception {
    M1QueryFactory f = factory(useSets);
    Map<String, QueryReferences.Result> references = f.queryReferences("*").from(Arrays.asList(p("0B03"))).run();
    assertEquals(p("0A02"), references.get(p("0B03")).from);
    assertEquals(p("0A03"), references.get(p("0B03")).to);
    assertEquals(Set.of(p("0B02")), f.queryInstances().from(Arrays.asList(p("0B02"), p("0BFF"))).run());

    List<QueryAttributes.Result> names = f.QueryAttributes(Arrays.asList("attribute[PLMEntity.V_Name]")).fromBO(Arrays.asList(p("0A01"), p("0AFF"))).run();
    assertEquals(1, names.size());
    assertEquals("Root", names.get(0).attributes.get("attribute[PLMEntity.V_Name]"));
    List<QueryAttributes.Result> types = f.QueryAttributes(Arrays.asList("type")).fromRelations(Arrays.asList(p("0B04"))).run();
    assertEquals("BoltInstance", types.get(0).attributes.get("type"));

    List<QueryReferencesWithSeveralMinorVersions.Result> minors = f.QueryReferencesWithSeveralMinorVersions().from(Arrays.asList(p("0A01"), p("0A03"), p("0A04"))).run();
    assertEquals(2, minors.size());
    assertTrue(minors.stream().allMatch(r -> r.majorid.equals(p("0A03"))));

    f.setVaultPatternForSearch("vplm,other");
    List<SRData> pointed = f.implementLinkPointingToPointed(ImplementLinkRole.Source, false).from(Arrays.asList(p("0C02"))).run();
    assertEquals(Arrays.asList(p("0A05")), pointed.get(0).getPathElementPhysicalIds());
    assertEquals(Set.of(p("0C02")), f.queryReferencesFromConnections().from(Arrays.asList(p("0C02"))).run().refPhysicalidToConnectionPhysicalidsMap.get(p("0A01")));
  }

  @Test
  void expandWalksDepthFirstToTheGivenDepth() throws Exception {
    M1QueryFactory f = factory(false);
    List<Occurrence> root = Arrays.asList(OccurrenceFactory.buildOccurrence(Arrays.asList(p("0A01"))));
    List<Occurrence> all = new DAGExpander(f.getM1Context(), f, Arrays.asList("VPMReference"), Arrays.asList("VPMInstance"), Arrays.asList(), "").expand(root, 0);
    assertEquals(Arrays.asList(
        OccurrenceFactory.buildOccurrence(Arrays.asList(p("0A01"), p("0B02"), p("0A02"), p("0B03"), p("0A03"))),
        OccurrenceFactory.buildOccurrence(Arrays.asList(p("0A01"), p("0B04"), p("0A04")))), all);
    List<Occurrence> one = new DAGExpander(f.getM1Context(), f, Arrays.asList("VPMReference"), Arrays.asList("VPMInstance"), Arrays.asList(), "").expand(root, 1);
    assertEquals(2, one.size());
    assertEquals(3, one.get(0).getElementPids().size());
  }
}
