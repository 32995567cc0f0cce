package dfs.replication;

import java.io.Serializable;

/**
 * Serializable pair of a method of type M and parameters of type P, so it can travel in RMI calls;
 * both are set only by the constructor.
 */
public class ReplicaRequest<M, P> implements Serializable{

    private M method;
    private P parameters;

    public ReplicaRequest(M method, P parameters){
        this.method = method;
        this.parameters = parameters;
    }

    public M getMethod(){
        return this.method;
    }

    public P getParameters(){
        return this.parameters;
    }
}
