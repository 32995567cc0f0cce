/*
 * Declares two no-argument operations, initMembers and primaryFailure, neither returning a value.
 */
package dfs.replication;

public interface ReplicaProxy {

    public void initMembers();

    public void primaryFailure();
}
