/*
 * Runs RemappingUtil on this project's compiled classes, on a small generated jar and on a
 * malformed class file, then checks the returned report and what was written. TemporaryFolder
 * gives each test fresh output locations that are removed afterwards.
 */
package dorriria.lib.remap;

import static java.util.Collections.*;
import static org.junit.Assert.*;

import dorriria.util.file.FileContainer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;

public class RemappingUtilTest {
    @Rule public TemporaryFolder temp = new TemporaryFolder();

    @Test public void remapDir() throws Exception {
        Path out = temp.newFolder().toPath(), renamed = out.resolve("x/Report.class");
        String old = "dorriria/lib/remap/RemapReport";
        // This reads target/classes relative to the working directory, so the project must be
        // compiled and the test run from its root.
        RemapReport report = RemappingUtil.remapDir(RemapExample.remapper(old + "=x/Report"), new File("target/classes"), out.toFile());
        assertEquals(singletonMap(old, "x/Report"), report.remapped);
        assertEquals(singleton("dorriria/lib/remap/RemappingUtil"), report.shouldHaveBeenMapped);
        assertTrue(report.skipped.contains("dorriria/util/file/FileContainer"));
        // Only the renamed class is expected in the output folder, so classes left unchanged are
        // not copied there.
        assertArrayEquals(new Object[] {renamed}, Files.walk(out).filter(Files::isRegularFile).toArray());
        assertEquals("x/Report", new ClassReader(Files.readAllBytes(renamed)).getClassName());
    }

    @Test public void remapJar() throws Exception {
        File in = temp.newFile(), out = temp.newFile();
        // With flag 0 nothing is computed, and a class with no members needs no frames or stack
        // sizes.
        ClassWriter writer = new ClassWriter(0);
        writer.visit(Opcodes.V1_8, Opcodes.ACC_PUBLIC, "A", null, "java/lang/Object", null);
        // A ZipWrite over a JarOutputStream builds the input jar, and close is needed before
        // remapJar can read it.
        FileContainer jar = new FileContainer.ZipWrite(new JarOutputStream(new FileOutputStream(in)));
        jar.newEntry("A.class").writeBytes(writer.toByteArray());
        // This entry holds one zero byte and is not a class.
        jar.newEntry("notes.txt").writeBytes(new byte[1]);
        jar.close();
        RemapReport report = RemappingUtil.remapJar(RemapExample.remapper("A=q/Alpha"), in, out);
        assertEquals(singletonMap("A", "q/Alpha"), report.remapped);
        // The output jar is expected to hold only the renamed class, without notes.txt, and
        // Collections.list turns the entries into a list whose text shows each entry's name.
        assertEquals("[q/Alpha.class]", list(new JarFile(out).entries()).toString());
    }

    @Test public void brokenClass() throws Exception {
        FileContainer.Entry entry = new FileContainer.Folder(temp.getRoot()).newEntry("p/Bad.class");
        entry.writeBytes(new byte[] {1, 2, 3});
        // A class file that cannot be parsed is expected to raise an Error instead of being
        // skipped.
        Error error = assertThrows(Error.class, () -> RemappingUtil.remapEntry(RemapExample.remapper(), entry));
        // The message is expected to hold the entry's path and its raw bytes written as {1,2,3}.
        assertEquals("Unable to remap: p/Bad.class\n{1,2,3}", error.getMessage());
    }
}
