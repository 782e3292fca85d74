// Stand-in for the OLAP server of EPM and consolidation cubes: answers a cube query from the cells of bcm_cell, the
// table the consolidation data API (BcmDataApi) reads. A cube is a consolidation model, by number; the members of a
// dimension are those its cells hold; a query answers one row a cell (the caller sums).
package kd.bos.stubs.olap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.stubs.bcm.BcmDataApi;

public final class OlapServer {
    private OlapServer() {
    }

    /** The cube's cells whose members are in the member list of each listed dimension: the dimensions' members, then the measures. */
    public static List<Object[]> query(String cube, List<String> dimensions, Map<String, ? extends Collection<String>> members,
        List<String> measures) {
        List<BcmDataApi.Filter> filters = new ArrayList<>();
        members.forEach((dimension, list) -> filters.add(new BcmDataApi.Filter(dimension, "10", list)));
        return BcmDataApi.query(cube, Map.of(), filters, dimensions, measures);
    }

    /** The members of a dimension of the cube. */
    public static Set<String> members(String cube, String dimension) {
        Set<String> members = new TreeSet<>();
        for (Object[] row : BcmDataApi.query(cube, Map.of(), List.of(), List.of(dimension), List.of())) {
            if (row[0] != null) {
                members.add(row[0].toString());
            }
        }
        return members;
    }
}
