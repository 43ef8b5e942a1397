/*
 * Holds one remapping run's outcome as sorted sets: each class's old-to-new name pair, plus
 * unchanged classes split into two groups.
 */
package dorriria.lib.remap;

import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

public class RemapReport {
    public final SortedMap<String, String> remapped        = new TreeMap<>();
    public final SortedSet<String>         skipped         = new TreeSet<>();
    public final SortedSet<String>         shouldHaveBeenMapped = new TreeSet<>();
}
