package dfs.replication;

import java.io.Serializable;

/**
 * Serializable reply holding a boolean result and a value of type V, both set only by the
 * constructor and exposed through getters.
 */
public class ReplicaResponse<V> implements Serializable{

    private boolean result;
    private V value;

    public ReplicaResponse(boolean result, V value){
        this.result = result;
        this.value = value;
    }

    public boolean getResult(){
        return this.result;
    }

    public V getValue(){
        return this.value;
    }
}
