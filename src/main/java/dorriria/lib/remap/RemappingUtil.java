/*
 * Rewrites compiled classes from a folder or jar with an ASM Remapper and writes the renamed
 * classes to another folder or jar, returning a RemapReport. The two entry points wrap their paths
 * in FileContainer objects and pass them to remap. remap runs every .class entry through
 * remapClass, which pipes the bytes through ASM's reader, remapping adapter and writer. It then
 * sorts the entry into one of three groups. remap closes the output container itself.
 */
package dorriria.lib.remap;

import dorriria.util.file.FileContainer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.commons.Remapper;
import org.objectweb.asm.commons.RemappingClassAdapter;

public class RemappingUtil {
    
    /**
     * map an input dir (only .class file are processed),
     * outputting contents into outDir unmapped files are not copied over
     */
    public static RemapReport remapDir(Remapper remapper, File inDir, File outDir) throws IOException {
        // A folder in and a folder out, both handed to the shared remap loop.
        FileContainer in  = new FileContainer.Folder(inDir);
        FileContainer out = new FileContainer.Folder(outDir);
        return remap(remapper, in, out);
    }
    
    /**
     * map an input jar (only .class file are processed),
     * outputting contents into outFile unmapped files are not copied over
     */
    public static RemapReport remapJar(Remapper remapper, File inFile, File outFile) throws IOException {
        FileContainer in  = new FileContainer.ZipRead(new JarFile(inFile));
        FileContainer out = new FileContainer.ZipWrite(new JarOutputStream(new FileOutputStream(outFile)));
        return remap(remapper, in, out);
    }
    
    /**
     * remap an input FileContainer (only .class file are processed),
     * outputting contents into out.
     * unmapped files are not copied over
     */
    public static RemapReport remap(Remapper remapper, FileContainer in, FileContainer out) throws IOException {
        // Only renamed classes are written; skipped and shouldHaveBeenMapped entries are recorded
        // but never copied.
        RemapReport report = new RemapReport();
        
        for (FileContainer.Entry entry : in.list()) {
            String name = entry.getName();
            if (!name.endsWith(".class")) continue;
            
            // Builds a slash-separated internal name, e.g. folder path "a/b" and prefix "C" give
            // "a/b/C", with no leading slash when the folder path is empty.
            String oldName = entry.getFolderPath().isEmpty() ? entry.getPrefix() : entry.getFolderPath() + '/' + entry.getPrefix();
            String newName = remapper.map(oldName);
            
            byte[] oldBytes    = entry.readBytes();
            byte[] newBytes    = remapEntry(remapper, entry);
            
            // The class keeps its own name, so the check below decides whether anything inside it
            // was still changed by the remapper.
            if (oldName.equals(newName)) {
                // The identity pass goes through the same ASM pipeline, so any layout changes ASM
                // makes on its own cancel out and a difference means references inside the class
                // were remapped.
                byte[] nullMappedBytes = nullMap(oldBytes);
                if (!Arrays.equals(nullMappedBytes, newBytes)) {
                    report.shouldHaveBeenMapped.add(oldName);
                    continue;
                }
                report.skipped.add(oldName);
                continue;
            }
            
            FileContainer.Entry outEntry = out.newEntry(newName + ".class");
            outEntry.writeBytes(newBytes);
            
            report.remapped.put(oldName, newName);
        }
        
        // The output is closed here, so callers must not write to out after remap returns.
        out.close();
        
        return report;
    }
    
    private static byte[] nullMap(byte[] bytes) {
        try {
            // An anonymous Remapper that overrides nothing returns every name unchanged.
            return remapClass(new Remapper() {
            }, bytes);
        } catch (RemappingError e) {
            throw new Error(e);
        }
    }
    
    public static byte[] remapEntry(Remapper remapper, FileContainer.Entry entry) throws IOException {
        try {
            return remapClass(remapper, entry.readBytes());
        } catch (RemappingError error) {
            // A failure is raised as an Error whose message holds the entry path and the full byte
            // dump.
            throw new Error("Unable to remap: " + entry.getPath() + "\n" + error.getByteString());
        }
    }
    
    public static byte[] remapClass(Remapper remapper, byte[] bytecode) throws RemappingError {
        try {
            ClassReader  classReader = new ClassReader(bytecode);
            // Passing the reader lets the writer copy the constant pool, and flag 0 means frames
            // and max stack sizes are not recomputed.
            ClassWriter  classWriter = new ClassWriter(classReader, 0);
            classReader.accept(new RemappingClassAdapter(classWriter, remapper), ClassReader.EXPAND_FRAMES);
            
            return classWriter.toByteArray();
        } catch (Exception e) {
            // Any failure is wrapped together with the input bytes, so callers can report which
            // class could not be processed.
            throw new RemappingError(bytecode);
        }
    }
    
    public static class RemappingError extends Throwable {
        final byte[] bytes;
    
        RemappingError(byte[] bytes) {
            this.bytes = bytes;
        }
    
        String getByteString() {
            return formatByteArr(bytes);
        }
    }
    
    private static String formatByteArr(byte[] bytes) {
        // Five characters per byte covers the longest case, "-128" plus a comma.
        StringBuilder sb = new StringBuilder(bytes.length * 5);
        sb.append('{');
        boolean first = true;
        for (byte aByte : bytes) {
            if (first) first = false;
            else sb.append(',');
            sb.append(aByte);
        }
        sb.append('}');
        return sb.toString();
    }
    
}
