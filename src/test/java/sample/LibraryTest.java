/*
 * Rebuilds the library in a throwaway directory by running BuildLibrary as a child JVM. That
 * directory holds only a copy of resources/cleaned.csv, and the resulting resources/ntelibrary.dat
 * must match the shipped one byte for byte. The child uses this JVM's java binary and class path,
 * so it runs the same compiled classes.
 */
package sample;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LibraryTest {
    @Test
    void libraryCommandRebuildsTheShippedLibrary(@TempDir Path root) throws Exception {
        Files.createDirectory(root.resolve("resources"));
        Files.copy(Path.of("resources/cleaned.csv"), root.resolve("resources/cleaned.csv"));
        // A child process is needed because a running JVM cannot change its own working directory,
        // and the build reads and writes resources/ relative to it.
        Process build = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "sample.BuildLibrary")
                .directory(root.toFile()).inheritIO().start();
        // If the child is still running when the wait times out, exitValue throws
        // IllegalThreadStateException, so a hang fails the test.
        build.waitFor(60, TimeUnit.SECONDS);
        assertEquals(0, build.exitValue());
        assertArrayEquals(Files.readAllBytes(Path.of("resources/ntelibrary.dat")),
                Files.readAllBytes(root.resolve("resources/ntelibrary.dat")));
    }
}
