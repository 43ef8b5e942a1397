/*
 * Lists, reads and writes files kept in a folder on disk or inside a zip archive, naming each by a
 * path with '/' separators. The base class throws UnsupportedOperationException for listing,
 * creating, reading and writing, and each subclass overrides only what it supports. Folder does
 * all four, ZipRead lists and reads, and ZipWrite creates and writes. Callers get Entry objects
 * from list or newEntry and then call readBytes or writeBytes on them. The zip containers must be
 * closed to release the archive or finish writing it.
 */
package dorriria.util.file;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * files of a folder or a zip, by their '/'-separated path
 */
public abstract class FileContainer {

    /** every file inside, at any depth (folders are not entries) */
    public List<Entry> list() throws IOException {
        // ZipWrite keeps this default, so a zip being written cannot be listed.
        throw new UnsupportedOperationException();
    }

    /** an entry to write at path */
    public Entry newEntry(String path) {
        // ZipRead keeps this default, so a zip opened for reading cannot take new entries.
        throw new UnsupportedOperationException();
    }

    /** finishes what was written */
    public void close() throws IOException {
    }

    public static class Entry {
        final String path;

        Entry(String path) {
            this.path = path;
        }

        public String getPath() {
            return path;
        }

        public String getName() {
            // Gives the text after the last '/', or the whole path when there is none:
            // "a/b/C.class" gives "C.class".
            return path.substring(path.lastIndexOf('/') + 1);
        }

        public String getFolderPath() {
            // Math.max turns lastIndexOf's -1 into 0, so a top-level path gives "" while
            // "a/b/C.class" gives "a/b".
            return path.substring(0, Math.max(0, path.lastIndexOf('/')));
        }

        public String getPrefix() {
            // Drops the last dot and everything after it: "C.class" gives "C", "a.tar.gz" gives
            // "a.tar", and a name with no dot is unchanged.
            return getName().replaceFirst("\\.[^.]*$", "");
        }

        public byte[] readBytes() throws IOException {
            throw new UnsupportedOperationException();
        }

        public void writeBytes(byte[] bytes) throws IOException {
            throw new UnsupportedOperationException();
        }
    }

    public static class Folder extends FileContainer {
        final Path root;

        public Folder(File folder) {
            root = folder.toPath();
        }

        public List<Entry> list() throws IOException {
            // Files.walk also yields the root and subfolders, which the regular-file filter
            // removes, and try-with-resources closes the walk.
            try (Stream<Path> files = Files.walk(root)) {
                return files.filter(Files::isRegularFile)
                        .map(file -> newEntry(root.relativize(file).toString().replace(File.separatorChar, '/')))
                        .collect(Collectors.toList());
            }
        }

        public Entry newEntry(String path) {
            Path file = root.resolve(path);
            return new Entry(path) {
                public byte[] readBytes() throws IOException {
                    return Files.readAllBytes(file);
                }

                public void writeBytes(byte[] bytes) throws IOException {
                    // Missing parent folders are created first, so writing a new nested path such
                    // as "p/Bad.class" succeeds.
                    Files.createDirectories(file.getParent());
                    Files.write(file, bytes);
                }
            };
        }
    }

    public static class ZipRead extends FileContainer {
        final ZipFile zip;

        public ZipRead(ZipFile zip) {
            this.zip = zip;
        }

        public List<Entry> list() {
            return zip.stream().filter(zipEntry -> !zipEntry.isDirectory()).map(zipEntry -> new Entry(zipEntry.getName()) {
                public byte[] readBytes() throws IOException {
                    // The array is sized from the entry's recorded size, and readFully fills
                    // exactly that many bytes or throws EOFException if the stream ends early.
                    byte[] bytes = new byte[(int) zipEntry.getSize()];
                    try (InputStream in = zip.getInputStream(zipEntry)) {
                        new DataInputStream(in).readFully(bytes);
                    }
                    return bytes;
                }
            }).collect(Collectors.toList());
        }

        public void close() throws IOException {
            zip.close();
        }
    }

    public static class ZipWrite extends FileContainer {
        final ZipOutputStream zip;

        public ZipWrite(ZipOutputStream zip) {
            this.zip = zip;
        }

        public Entry newEntry(String path) {
            return new Entry(path) {
                public void writeBytes(byte[] bytes) throws IOException {
                    // Each call writes one complete zip entry, so calling it twice for the same
                    // path makes ZipOutputStream reject the duplicate name.
                    zip.putNextEntry(new ZipEntry(path));
                    zip.write(bytes);
                    zip.closeEntry();
                }
            };
        }

        public void close() throws IOException {
            // Closing writes the archive's central directory, and without it the output is not a
            // readable zip.
            zip.close();
        }
    }
}
