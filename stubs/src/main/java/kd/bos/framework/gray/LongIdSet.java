// Stand-in for the host platform's set of long ids.
package kd.bos.framework.gray;

import java.util.LinkedHashSet;
import java.util.Set;

public class LongIdSet {
    final Set<Long> ids = new LinkedHashSet<>();

    public void add(Long id) {
        ids.add(id);
    }

    public boolean exist(Long id) {
        return ids.contains(id);
    }
}
