/*
 * Declares one call proposing list v for a view id to the given members, returning a boolean.
 */
package dfs.replication.paxos;

import java.util.List;

public interface Proposer {

    public boolean propose(int viewId, List<String> v, List<String> members);
}
