/*
 * Package-private base holding a public, mutable list of Region objects.
 */
package app.protocol;

import java.util.List;

class RegionHolder {
    public List<Region> regions;
}
