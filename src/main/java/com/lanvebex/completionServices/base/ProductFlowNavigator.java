/*
 * Walks product-flow and time-constraint links backwards from occurrence leaves to their
 * predecessors, only for the SuccessorToPredecessor direction. NavigateOver loads two type sets
 * and splits each occurrence into start objects and predecessor ids. It then repeats
 * OneNavigateOver breadth-first: each round follows product-flow connections from the current
 * objects and ports, and sorts what they reach into operation instances, main ports and other
 * ports. A round also looks up port owners and follows time-constraint links that have a material
 * need. The private queries wrap the factory calls and filter by the main-port and material-need
 * attributes.
 */
package com.lanvebex.completionServices.base;

import com.lanvebex.completionServices.queries.QueryAttributes;
import com.lanvebex.completionServices.queries.QueryException;
import com.lanvebex.completionServices.queries.QueryFactory;
import com.lanvebex.completionServices.queries.QueryFactory.Direction;
import com.lanvebex.completionServices.queries.QueryFactory.ImplementLinkRole;
import com.lanvebex.completionServices.queries.QueryParents;
import com.lanvebex.i3dx.completion.api.Occurrence;
import com.lanvebex.i3dx.completion.api.SRData;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;

public class ProductFlowNavigator {
  private Direction _dir;
  private Context _ctx;
  private QueryFactory _queryFactory;
  /**
   * Both type sets are filled at the start of each NavigateOver, and queryPointedByPF reads the
   * instance set, so OneNavigateOver needs a prior NavigateOver call on this instance.
   */
  private Set<String> _ListOfOperationInstancesTypes;
  private Set<String> _ListOfOperationReferenceTypes;

  public ProductFlowNavigator(QueryFactory queryFactory, Context context, Direction dir) {
    _dir = dir;
    _ctx = context;
    _queryFactory = queryFactory;
  }

  public List<PathSet> NavigateOver(Collection<Occurrence> occurrenceList)
      throws QueryException {
    List<PathSet> results = new ArrayList<>();
    Set<String> sPids = new HashSet<>();
    Set<String> predecessorPids = new HashSet<>();

    // Both sets are reloaded on every call; the reference set comes from business-object types and
    // the instance set from relation types.
    _ListOfOperationReferenceTypes = _queryFactory
            .queryAllDerivativeType()
            .fromBOs("DELLmiOperationReference")
            .run();

    _ListOfOperationInstancesTypes = _queryFactory
            .queryAllDerivativeType()
            .fromRelations("DELLmiOperationInstance")
            .run();

    for (Occurrence occ : occurrenceList) {
      List<String> elemPids = occ.getElementPids();
      if (elemPids.size() % 2 != 1) {
        throw new InvalidParameterException();
      }
      // Special case for product flow and operation reference
      // If leaf is operation ref, push parent. (so as to avoid to miss some results)
      if (!elemPids.isEmpty()) {
        // The odd-length check guarantees at least one element. The last pid's type is fetched
        // alone: with several results the last one's type wins, and with none objType stays empty
        // and matches no operation-reference type.
        String pid = elemPids.get(elemPids.size() - 1);
        List<String> attrNames = new ArrayList();
        Set<String> pids = new HashSet<>();
        pids.add(pid);
        attrNames.add("type");
        String objType = "";
        List<QueryAttributes.Result> attrResults = _queryFactory.QueryAttributes(attrNames).fromBO(pids).run();
        for (QueryAttributes.Result res : attrResults) {
          objType = res.attributes.get("type");
        }
        if (_ListOfOperationReferenceTypes.contains(objType) && elemPids.size() > 1) {
          predecessorPids.add(elemPids.get(elemPids.size() - 2));
        } else {
          if (elemPids.size() > 1) {
            predecessorPids.add(elemPids.get(elemPids.size() - 2));
          }
          sPids.add(elemPids.get(elemPids.size() - 1));
        }
      }
    }

    // Two empty PathSets keep the two-slot shape that callers index into.
    if (sPids.isEmpty() && predecessorPids.isEmpty()) {
      results.add(new PathSet(new ArrayList<>()));
      results.add(new PathSet(new ArrayList<>()));
      return results;
    }

    Set<String> predecessorIterPids = new HashSet<>();
    Set<String> outerPids = new HashSet<>();

    // No other direction is handled, so for any other value both returned PathSets are empty.
    if (_dir == Direction.SuccessorToPredecessor) {
      Set<String> PortPids = new HashSet<>();

      //Getting sPids' Ports
      if (sPids.size() > 0) {
        // Only the main ports of the start objects seed the first round.
        PortPids = queryPorts(sPids);
      }
      // Breadth-first loop: each round's newly found objects and ports become the next round's
      // input, and it stops when a round finds none, so a cycle of links ends it too.
      Set<String> visitedPorts = new HashSet<>(PortPids);
      while (!predecessorPids.isEmpty() || !PortPids.isEmpty()){
        HashSet<String> nxtIterPids = new HashSet<String>();
        Set<String> nxtOuterPids = new HashSet<String>();
        HashSet<String> foundPorts = new HashSet<String>();

        //Finding relations to follow
        OneNavigateOver(predecessorPids, PortPids, nxtIterPids, nxtOuterPids, foundPorts);

        // The next round's objects are this round's finds minus every object already found; its
        // ports are the other ports (code 3) reported by OneNavigateOver.
        predecessorPids.clear();
        predecessorPids.addAll(nxtIterPids);
        predecessorPids.removeAll(predecessorIterPids);
        PortPids.clear();
        PortPids.addAll(foundPorts);

        // predecessorIterPids accumulates every object found over all rounds and becomes the
        // second result. outerPids likewise keeps port owners, and only newly seen owners have
        // their main ports queried.
        predecessorIterPids.addAll(nxtIterPids);
        nxtOuterPids.removeAll(outerPids);
        outerPids.addAll(nxtOuterPids);

        if (nxtOuterPids.size() > 0) {
          foundPorts = new HashSet<String>();
          PortPids.addAll(queryPorts(nxtOuterPids));
        }
        // Removing visited ports also covers the seed ports, so a port reached again in a later
        // round is not walked twice.
        PortPids.removeAll(visitedPorts);
        visitedPorts.addAll(PortPids);
      }
    }

    List<List<String>> paths0 = new ArrayList<>();
    List<List<String>> paths1 = new ArrayList<>();
    // Each id becomes a one-element path: slot 0 holds port owners and slot 1 every predecessor
    // found. Start objects appear only if a round reaches them again.
    for (String pid : outerPids) {
      List<String> path = new ArrayList<>();
      path.add(pid);
      paths0.add(path);
    }

    for (String pid : predecessorIterPids) {
      List<String> path = new ArrayList<>();
      path.add(pid);
      paths1.add(path);
    }

    results.add(Utils.buildPathSet(paths0));
    results.add(Utils.buildPathSet(paths1));

    return results;
  }

  /**
   * Runs one round. It reads leafPids and portPids and adds into the three output sets, which the
   * caller owns. The parameter portPidsNext (lower-case p) receives only code-3 ports, while the
   * local PortPidsNext also holds main ports for the owner lookup.
   */
  public void OneNavigateOver(Set<String> leafPids, Set<String> portPids, Set<String> outPids, Set<String> outerPids, Set<String> portPidsNext)
      throws QueryException {

    // When there is nothing to start from, it returns with all outputs untouched.
    if(portPids.isEmpty() && leafPids.isEmpty() )return;

    if (_dir == Direction.SuccessorToPredecessor) {
      //Getting PF connections
      Set<String> pfLeafPids = new HashSet<>();
      pfLeafPids.addAll(leafPids);
      // Product-flow connections are searched from objects and ports together, while the
      // time-constraint step below starts from objects only.
      pfLeafPids.addAll(portPids);
      DebugTimer t1 = new DebugTimer(_ctx, 2, "queryPFCnx", true);
      Set<String> pfResultPids = queryPointingPF(pfLeafPids);
      t1.complete();
      if (pfResultPids.size() > 0) {

        //Get Ports found with PF
        DebugTimer t2 = new DebugTimer(_ctx, 2, "queryPorts", true);
        Set<String> PortPidsNext = new HashSet<>();
        Map<String,Integer> getPorts = queryPointedByPF(pfResultPids);
        t2.complete();

        // Codes from queryPointedByPF: 1 is an operation instance, found directly; 2 is a main
        // port, used only to find its owner; 3 is any other port, which also feeds the next round
        // so the walk continues through it.
        for (Map.Entry<String, Integer> m : getPorts.entrySet()) {
          if (((int) m.getValue()) == 1) {
            outPids.add(m.getKey());
          } else if (((int) m.getValue()) == 2) {
            PortPidsNext.add(m.getKey());
          } else {
            portPidsNext.add(m.getKey());
            PortPidsNext.add(m.getKey());
          }
        }

        //Get Ports' owner
        DebugTimer t3 = new DebugTimer(_ctx, 2, "queryOwnerRef", true);
        // The owners of both main and other ports land in outerPids.
        outerPids.addAll(queryPortOwner(PortPidsNext));
        t3.complete();
      }

      //Getting time constraint links
      if (leafPids.size() > 0) {
        DebugTimer t4 = new DebugTimer(_ctx, 2, "queryTCcnx", true);
        // Only time-constraint connections with a material need are followed, and every element on
        // their pointed paths is added as found.
        Set<String> tcResultPids = queryPointingTC(leafPids);
        t4.complete();

        DebugTimer t5 = new DebugTimer(_ctx, 2, "queryPointedByTC", true);
        outPids.addAll(queryPointedByTC(tcResultPids));
        t5.complete();
      }
    }
  }

  private Set<String> queryPorts(Set<String> physicalIds) throws QueryException {
    /* This function should return all ports connected to the input objects.
      Only the ports flagged as main ports are kept.
       */
    Set<String> tmp_ports = new HashSet<String>();
    Set<String> ports = new HashSet<String>();

    // Ports come back as ids, and their main-port attribute is then read in one batch; only values
    // containing TRUE pass, and when no port is found the attribute query is skipped and the set
    // is empty.
    tmp_ports = _queryFactory
            .GetPort()
            .from(physicalIds).run();

    if(tmp_ports.size() > 0) {
      List<String> attrNames = new ArrayList();
      attrNames.add("attribute[DELLmiProdSystemIOPort.V_IsMainPort]");
      List<QueryAttributes.Result> results = _queryFactory.QueryAttributes(attrNames).fromBO(tmp_ports).run();
      for (QueryAttributes.Result result : results) {
        String id = result.physicalid;
        String attValue = result.attributes.get("attribute[DELLmiProdSystemIOPort.V_IsMainPort]");
        if (attValue.contains("TRUE")) {
          ports.add(id);
        }
      }
    }
    return ports;
  }

  private Set<String> queryPointingPF(Set<String> physicalIds) throws QueryException {
    // The role is Target for SuccessorToPredecessor and Source otherwise; queryPointedByPF uses
    // the opposite role, so the pair crosses a connection from one end to the other.
    ImplementLinkRole role = (_dir == Direction.SuccessorToPredecessor) ? ImplementLinkRole.Target : ImplementLinkRole.Source;
    List<SRData> queryPointingToPointingResult = _queryFactory
        .ProductFlowPointedToPointing(role)
        .from(physicalIds).run();
    Set<String> pids = new HashSet<>();
    for (SRData resultSRData : queryPointingToPointingResult) {
      pids.add(resultSRData.getConnectionPhysicalid());
    }
    return pids;
  }

  private Map<String, Integer> queryPointedByPF(Set<String> physicalIds) throws QueryException {
      /*
      This function should return all objects at the end of the ProductFlow connections.
      1 = operation instance, 2 = main port, 3 = other port.
       */
    Map<String, Integer> pids = new HashMap<>();

    ImplementLinkRole role = (_dir == Direction.SuccessorToPredecessor) ? ImplementLinkRole.Source : ImplementLinkRole.Target;
    Map<String, List<SRData>> queryPointedToPointingResult = _queryFactory
            .ProductFlowPointingToPointed(role)
            .from(physicalIds).run();

    Set<String> ports_ref = new HashSet<>();

    // Results are keyed by type name, and only the last element of each path is taken as the
    // reached object.
    for (Map.Entry<String, List<SRData>> entry : queryPointedToPointingResult.entrySet()) {
      String sr_type = entry.getKey();
      for (SRData resultSRData : entry.getValue()) {
        List<String> pathElemPhysicalIds = resultSRData.getPathElementPhysicalIds();
        // Operation instance gets added directly to the previous stage
        if (_ListOfOperationInstancesTypes.contains(sr_type)) {
          pids.put(pathElemPhysicalIds.get(pathElemPhysicalIds.size()-1),1);

        } else {
          ports_ref.add(pathElemPhysicalIds.get(pathElemPhysicalIds.size()-1));
        }
      }
    }
    //Now we determine if the "ref" we found is actually a main port
    if (ports_ref.size()>0){
      List<String> attrNames = new ArrayList();
      attrNames.add("attribute[DELLmiProdSystemIOPort.V_IsMainPort]");
      List<QueryAttributes.Result> results = _queryFactory.QueryAttributes(attrNames).fromBO(ports_ref).run();
      // A port candidate gets a code only if the attribute query returns it: 2 when the value
      // contains TRUE, 3 otherwise. If the same id was also recorded as an operation instance, the
      // port code replaces it.
      for (QueryAttributes.Result result : results) {
        String id = result.physicalid;
        String attValue = result.attributes.get("attribute[DELLmiProdSystemIOPort.V_IsMainPort]");
        if (attValue.contains("TRUE")) {
          pids.put(id,2);
        }
        else {
          pids.put(id,3);
        }
      }
    }
    return pids;
  }

  private Set<String> queryPortOwner(Set<String> physicalIds) throws QueryException {
    Set<String> pids = new HashSet<>();
    // Empty input returns an empty set without a query; otherwise each parent found through the
    // owner attribute adds its reference id, and duplicates collapse in the set.
    List<String> ports_ref = new ArrayList<>(physicalIds);
    if (ports_ref.size()>0){
      String attributeName = "VPLMrel/PLMPort/V_Owner";
      List<QueryParents.Result> results = _queryFactory.queryParents(Arrays.asList(attributeName)).from(ports_ref).run();
      //Retrieve owners of input ports
      for (QueryParents.Result result : results) {
        pids.add(result.parentReferencePhysicalid);
      }
    }
    return pids;
  }

  private Set<String> queryPointingTC(Set<String> physicalIds) throws QueryException {
    /*
    Same logic as queryPorts, we only want the connection with a material need.
     */
    Set<String> tmp_tc_cnx = new HashSet<String>();
    Set<String> pids = new HashSet<>();

    ImplementLinkRole role = (_dir == Direction.SuccessorToPredecessor) ? ImplementLinkRole.Target : ImplementLinkRole.Source;
    List<SRData> queryPointingToPointingResult = _queryFactory
        .TimeConstraintPointedToPointing(role)
        .from(physicalIds).run();
    for (SRData resultSRData : queryPointingToPointingResult) {
      tmp_tc_cnx.add(resultSRData.getConnectionPhysicalid());
    }

    if(tmp_tc_cnx.size() > 0) {
      List<String> attrNames = new ArrayList();
      attrNames.add("attribute[DELLmiTimeConstraintCnx.V_MaterialNeed]");
      List<QueryAttributes.Result> results = _queryFactory.QueryAttributes(attrNames).fromBO(tmp_tc_cnx).run();
      for (QueryAttributes.Result result : results) {
        String id = result.physicalid;
        String attValue = result.attributes.get("attribute[DELLmiTimeConstraintCnx.V_MaterialNeed]");
        // A connection is kept when its material-need attribute value is non-empty, whatever that
        // value is.
        if (!attValue.isEmpty()) {
          pids.add(id);
        }
      }
    }
    return pids;
  }

  private Set<String> queryPointedByTC(Set<String> physicalIds) throws QueryException {
    ImplementLinkRole role = (_dir == Direction.SuccessorToPredecessor) ? ImplementLinkRole.Source : ImplementLinkRole.Target;
    List<SRData> queryPointingToPointingResult = _queryFactory
        .TimeConstraintPointingToPointed(role)
        .from(physicalIds).run();
    Set<String> pids = new HashSet<String>();
    for (SRData resultSRData : queryPointingToPointingResult) {
      // Unlike queryPointedByPF, every element of each pointed path is kept, not only the last.
      pids.addAll(resultSRData.getPathElementPhysicalIds());
    }
    return pids;
  }
}
