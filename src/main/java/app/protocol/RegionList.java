/*
 * RegionHolder whose constructor stores the given list reference as its regions.
 */
package app.protocol;

import java.util.List;

public class RegionList extends RegionHolder {

    public RegionList(List<Region> regions) {
        this.regions = regions;
    }
}
