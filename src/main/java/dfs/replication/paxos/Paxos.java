package dfs.replication.paxos;

import dfs.ServiceRegistry;
import dfs.replication.Management;

import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Paxos on the members of each view: the proposer of a replica, and its acceptor, which commits
 * decided views through Management. Proposal numbers end with the replica's number, so no two
 * replicas (numbered below 1000) propose under the same one.
 */
public class Paxos implements Proposer, AcceptorConnector {

    private final Management management;
    private final int number;
    private int highest = 0;
    private int promised = 0;
    // per view id, the highest proposal accepted: number and members
    private final Map<Integer, Map.Entry<Integer, List<String>>> accepted = new HashMap<>();
    // the view id of each proposal number prepared here
    private final Map<Integer, Integer> proposals = new HashMap<>();

    public Paxos(Management management, int number) {
        this.management = management;
        this.number = number;
    }

    @Override
    public boolean propose(int viewId, List<String> v, List<String> members) {
        int n = newN();
        List<AcceptorConnector> promising = new ArrayList<>();
        // The key is -1 so that any value an acceptor accepted outranks this proposer's own.
        Map.Entry<Integer, List<String>> value = new SimpleEntry<>(-1, v);
        for(String member : members) {
            try {
                AcceptorConnector acceptor = ServiceRegistry.lookup(member, SERVICE_NAME);
                Map.Entry<Integer, List<String>> answer = acceptor.prepare(n, viewId);
                if(answer == null) continue;
                promising.add(acceptor);
                // The value with the highest number wins. A committed view, reported as
                // Integer.MAX_VALUE, beats any proposal.
                if(answer.getValue() != null && answer.getKey() > value.getKey()) value = answer;
            } catch (RemoteException | NotBoundException e) {}
        }
        // A strict majority is needed, such as 3 of 5 members or 2 of 3.
        if(promising.size() * 2 <= members.size()) return false;
        int accepting = 0;
        for(AcceptorConnector acceptor : promising) {
            try {
                acceptor.accept(n, viewId, value.getValue());
                accepting++;
            } catch (RemoteException e) {}
        }
        if(accepting * 2 <= members.size()) return false;
        for(AcceptorConnector acceptor : promising) {
            try {
                acceptor.decide(n, value.getValue());
            } catch (RemoteException e) {}
        }
        // True only when this proposer's own members were decided; otherwise the caller proposes
        // again.
        return value.getValue().equals(v);
    }

    @Override
    public synchronized int newN() {
        // The next multiple of 1000 above the highest number seen, plus this replica's number:
        // highest 2003 and number 7 give 3007.
        highest = (highest / 1000 + 1) * 1000 + number;
        return highest;
    }

    /**
     * The highest proposal accepted for viewId (number 0 and no members when none), the committed
     * members for a committed view, or null when a higher number was promised.
     */
    @Override
    public synchronized Map.Entry<Integer, List<String>> prepare(int n, int viewId) {
        // Recorded even for a refused number, so decide can find the view id.
        proposals.put(n, viewId);
        // Raises highest so that this replica's next proposal outnumbers any seen.
        highest = Math.max(highest, n);
        // An equal number is not refused.
        if(n < promised) return null;
        promised = n;
        List<String> committed = management.getView(viewId);
        if(committed != null) return new SimpleEntry<>(Integer.MAX_VALUE, committed);
        return accepted.getOrDefault(viewId, new SimpleEntry<>(0, null));
    }

    @Override
    public synchronized void accept(int n, int viewId, List<String> v) throws RemoteException {
        // The refusal is thrown, so the proposer doesn't count this acceptor.
        if(n < promised) throw new RemoteException("Proposal " + n + " refused: " + promised + " promised");
        promised = n;
        accepted.put(viewId, new SimpleEntry<>(n, v));
    }

    @Override
    public synchronized void decide(int n, List<String> v) {
        // A decision for a number not prepared here is ignored.
        if(proposals.containsKey(n)) management.commitView(proposals.get(n), v);
    }

    @Override
    public void stop() {
        management.stop();
    }
}
