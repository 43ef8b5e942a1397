/*
 * Command-line tool that remaps a jar or a class folder with a rename table given as arguments,
 * then prints the report's three results. The arguments are the input path, the output path, then
 * old=new name pairs.
 */
package dorriria.lib.remap;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.objectweb.asm.commons.Remapper;

/**
 * remaps a jar or folder: in out old/Name=new/Name ...
 */
public class RemapExample {

    public static void main(String[] args) throws Exception {
        // Everything from the third argument onward is a rename pair, and copyOfRange throws if
        // fewer than two arguments are given.
        Remapper remapper = remapper(Arrays.copyOfRange(args, 2, args.length));
        File in  = new File(args[0]);
        File out = new File(args[1]);
        // Any input that is not a directory is treated as a jar.
        RemapReport report = in.isDirectory()
                ? RemappingUtil.remapDir(remapper, in, out)
                : RemappingUtil.remapJar(remapper, in, out);
        System.out.println("remapped: " + report.remapped + "\nskipped: " + report.skipped
                + "\nshould have been mapped: " + report.shouldHaveBeenMapped);
    }

    /** maps each old=new pair, other names unchanged */
    static Remapper remapper(String... pairs) {
        Map<String, String> names = new HashMap<>();
        for (String pair : pairs) {
            // "a/B=c/D" splits into "a/B" and "c/D", a pair without '=' throws, and a repeated old
            // name keeps its last mapping.
            String[] oldNew = pair.split("=");
            names.put(oldNew[0], oldNew[1]);
        }
        return new Remapper() {
            public String map(String name) {
                return names.getOrDefault(name, name);
            }
        };
    }
}
