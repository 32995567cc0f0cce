package dfs.replication;

import dfs.ServiceRegistry;
import dfs.replication.paxos.AcceptorConnector;
import dfs.replication.paxos.Paxos;
import dfs.task.RepeatedTask;
import dfs.task.Task;

import java.rmi.NotBoundException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A member of a replica group, with views decided by Paxos and heartbeats to the other members:
 * the requests of the replicated service reach the primary, the first member of the view, which
 * has them executed in the same order on every member. A subclass executes a request.
 */
public abstract class Replica<M, P, V> implements ReplicaConnector<M, P, V>, Management, HeartbeatConnector,
        ReplicaProxy {

    private final String id;
    private final Paxos paxos;
    private final ServiceRegistry registry;
    private final Task heartbeats = new RepeatedTask(this::checkMembers, 1000);
    private final Map<Integer, List<String>> views = new HashMap<>();
    private int viewId = 0;
    private int stableView = 0;
    private boolean recovered = true;
    // the view and the next sequence number in it of the requests executed
    private int sequenceView = 0;
    private int sequenceNumber = 0;
    private final List<ReplicaRequest<M, P>> executed = new ArrayList<>();
    private volatile List<String> proxyMembers;

    /**
     * Binds this replica, its acceptor and the replicated service at port, then starts a new group
     * (master null) or joins the group of master, the address of one of its members.
     */
    protected Replica(int port, String master, int number, String serviceName, Remote service) throws RemoteException {
        // The address "host:port" is this member's id in every view.
        id = ServiceRegistry.address(port);
        paxos = new Paxos(this, number);
        registry = new ServiceRegistry(port, Map.of(ReplicaConnector.SERVICE_NAME, this,
                HeartbeatConnector.SERVICE_NAME, this, AcceptorConnector.SERVICE_NAME, paxos, serviceName, service));
        try {
            // A new group starts at view 1 with this member only. It isn't stable until a
            // heartbeat round finds the primary with no one to recover.
            if(master == null) commitView(1, List.of(id));
            else {
                List<String> members;
                // Copies the master's current view, then proposes it plus this replica as the next
                // view, repeating until that proposal wins.
                do {
                    Map.Entry<Integer, List<String>> view = replica(master).getView();
                    commitView(view.getKey(), view.getValue());
                    members = new ArrayList<>(view.getValue());
                    members.add(id);
                } while(!joinView(members));
            }
        } catch (RemoteException | NotBoundException e) {
            registry.stop();
            throw new RemoteException("Cannot join the group of " + master, e);
        }
        // Requests submitted here go to the primary of this replica's latest view.
        initMembers();
        heartbeats.start();
    }

    /**
     * Executes a request on the state machine of this replica.
     */
    protected abstract V execute(M method, P parameters) throws RemoteException;

    private V execute(ReplicaRequest<M, P> request) throws RemoteException {
        V value = execute(request.getMethod(), request.getParameters());
        // Requests are recorded in execution order, and recovery relies on their positions.
        executed.add(request);
        return value;
    }

    /**
     * Has the primary execute request, again after each failure, and returns its result.
     */
    public V submit(ReplicaRequest<M, P> request) {
        while(true) {
            try {
                // A null viewstamp marks a request from a client, which only the primary takes.
                ReplicaResponse<V> response = replica(proxyMembers.get(0)).executeRequest(request, null);
                if(response.getResult()) return response.getValue();
            } catch (RemoteException | NotBoundException e) {}
            // On failure or refusal, waits 500 ms and takes the primary from this replica's
            // current view.
            primaryFailure();
        }
    }

    @Override
    public synchronized void initMembers() {
        proxyMembers = views.get(viewId);
    }

    @Override
    public void primaryFailure() {
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {}
        initMembers();
    }

    @Override
    public synchronized ReplicaResponse<V> executeRequest(ReplicaRequest<M, P> request, Viewstamp viewstamp)
            throws RemoteException {
        // A new view restarts the sequence numbers at 0.
        if(sequenceView != viewId) {
            sequenceView = viewId;
            sequenceNumber = 0;
        }
        List<String> members = views.get(viewId);
        // The primary of a stable view numbers the request and has each backup execute it before
        // executing it itself, skipping any unreachable backup. A backup takes only the next
        // number of its current view and refuses any other.
        if(viewstamp == null) {
            if(!members.get(0).equals(id) || !isStable()) return new ReplicaResponse<>(false, null);
            Viewstamp next = new Viewstamp(viewId, sequenceNumber++);
            for(String member : members) {
                try {
                    if(!member.equals(id)) replica(member).executeRequest(request, next);
                } catch (RemoteException | NotBoundException e) {}
            }
        } else if(viewstamp.getViewId() == viewId && viewstamp.getSequenceNumber() == sequenceNumber) sequenceNumber++;
        else return new ReplicaResponse<>(false, null);
        return new ReplicaResponse<>(true, execute(request));
    }

    @Override
    public synchronized List<ReplicaRequest<M, P>> getExecutedRequests() {
        return new ArrayList<>(executed);
    }

    @Override
    public synchronized boolean isRecovered() {
        return recovered;
    }

    @Override
    public synchronized void setNeedsRecover() {
        recovered = false;
    }

    /**
     * Executes the requests that the primary executed and this replica has not, in their order.
     */
    @Override
    public void recovery() {
        try {
            List<ReplicaRequest<M, P>> requests = replica(getView(getViewId()).get(0)).getExecutedRequests();
            synchronized(this) {
                // The first executed.size() requests are taken as already the same as the
                // primary's, so only the rest run here.
                for(int i = executed.size(); i < requests.size(); i++) execute(requests.get(i));
                recovered = true;
                // A recovered member counts its current view as stable.
                stableView = viewId;
            }
        } catch (RemoteException | NotBoundException e) {}
    }

    /**
     * One round of the heartbeat task: proposes the next view without the members that don't
     * answer; as primary of a view not yet stable, recovers the other members.
     */
    private void checkMembers() {
        int view = getViewId();
        List<String> members = getView(view);
        // This replica counts itself alive without a heartbeat.
        List<String> alive = new ArrayList<>();
        for(String member : members) {
            try {
                if(!member.equals(id))
                    ServiceRegistry.<HeartbeatConnector>lookup(member, HeartbeatConnector.SERVICE_NAME).heartbeat(id);
                alive.add(member);
            } catch (RemoteException | NotBoundException e) {}
        }
        // Any member that didn't answer is left out of the next view proposed.
        if(alive.size() < members.size()) joinView(alive);
        else if(members.get(0).equals(id) && !isStable()) {
            // The primary of an unstable view recovers each backup in turn. At the first one not
            // recovered it stops, and the next round tries again.
            try {
                for(String member : members) {
                    if(member.equals(id)) continue;
                    ReplicaConnector<M, P, V> replica = replica(member);
                    replica.setNeedsRecover();
                    replica.recovery();
                    if(!replica.isRecovered()) return;
                }
                synchronized(this) {
                    // This is the view read at the start, so if the view changed meanwhile, the
                    // new one stays unstable.
                    stableView = view;
                }
            } catch (RemoteException | NotBoundException e) {}
        }
    }

    private ReplicaConnector<M, P, V> replica(String member) throws RemoteException, NotBoundException {
        return ServiceRegistry.lookup(member, ReplicaConnector.SERVICE_NAME);
    }

    @Override
    public void heartbeat(String id) {}

    @Override
    public String getId() {
        return id;
    }

    @Override
    public synchronized int getViewId() {
        return viewId;
    }

    @Override
    public synchronized Map.Entry<Integer, List<String>> getView() {
        return new SimpleEntry<>(viewId, views.get(viewId));
    }

    @Override
    public synchronized List<String> getView(int viewId) {
        return views.get(viewId);
    }

    @Override
    public synchronized boolean isStable() {
        return stableView == viewId;
    }

    /**
     * Proposes members as the next view to the members of the current view and to members.
     */
    @Override
    public boolean joinView(List<String> members) {
        int view = getViewId();
        // The acceptors are the current members plus the proposed ones, so a joining replica votes
        // too, and no address is counted twice.
        Set<String> acceptors = new LinkedHashSet<>(getView(view));
        acceptors.addAll(members);
        return paxos.propose(view + 1, members, new ArrayList<>(acceptors));
    }

    @Override
    public synchronized void commitView(int viewId, List<String> members) {
        views.put(viewId, members);
        // Every view is kept, but the current view id only grows, so an older decision arriving
        // late doesn't become current.
        if(viewId > this.viewId) {
            this.viewId = viewId;
            System.out.println("View " + viewId + ": " + members);
        }
    }

    @Override
    public void stop() {
        heartbeats.stop();
        registry.stop();
        System.out.println("Service ReplicaService stopped.");
    }
}
