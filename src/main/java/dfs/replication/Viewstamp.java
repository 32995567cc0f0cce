package dfs.replication;

import java.io.Serializable;

/**
 * Serializable pair of a view id and a sequence number, both set only in the constructor; without
 * equals or hashCode overrides, instances compare by identity.
 */
public class Viewstamp implements Serializable{

    private int viewId;
    private int sequenceNumber;

    public Viewstamp(int viewId, int sequenceNumber){
        this.viewId = viewId;
        this.sequenceNumber = sequenceNumber;
    }

    public int getViewId(){
        return this.viewId;
    }

    public int getSequenceNumber(){
        return this.sequenceNumber;
    }
}
