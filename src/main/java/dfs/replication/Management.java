/*
 * Declares local view management: own id, current view id, members of a given view, stability, and
 * joining or committing member lists.
 */
package dfs.replication;

import java.util.List;

public interface Management {

    public String getId();

    public int getViewId();

    public List<String> getView(int viewId);

    public boolean isStable();

    public boolean joinView(List<String> members);

    public void commitView(int viewId, List<String> members);

    public void stop();
}
