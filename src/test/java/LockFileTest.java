/*
 * Runs the LockFile program in a child JVM whose working directory is a temporary folder, then
 * checks the files it writes there and the locks it holds on them from outside. start() launches
 * each run and sends its standard output and error together into output.txt. pressEnterAndExit()
 * writes a newline to the child's stdin and requires exit code 0 within 30 seconds. The first test
 * lets the first run finish writing before checking locks, then compares the partial file across a
 * second run.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LockFileTest
{
    /**
     * One line: at least one character, " - ", exactly 100000 asterisks, then CRLF.
     */
    private static final String LINE = ".+ - \\*{100000}\r\n";

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void locksUntilEnterAndKeepsThePartialFile() throws Exception
    {
        final File full = new File(folder.getRoot(), "lock_full.txt");
        final File partial = new File(folder.getRoot(), "lock_partial.txt");
        final Process first = start();
        try
        {
            final long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
            String lines;
            // Polls until the full file ends with a newline; read() returns "" while the file does
            // not exist yet.
            while (!(lines = read(full)).endsWith("\n"))
            {
                assertTrue("timed out", System.nanoTime() < end);
                Thread.sleep(50);
            }
            assertTrue(read(partial).matches(LINE));
            assertTrue(lines.matches("(" + LINE + ")+"));
            try (FileChannel channel = FileChannel.open(partial.toPath(), StandardOpenOption.WRITE))
            {
                // tryLock returns null when another process holds an overlapping lock, so the
                // child locks part of bytes 100 to 199 but none of bytes 0 to 99.
                assertNull(channel.tryLock(100, 100, false));
                assertNotNull(channel.tryLock(0, 100, false));
            }
            try (FileChannel channel = FileChannel.open(full.toPath(), StandardOpenOption.WRITE))
            {
                assertNull(channel.tryLock());
                pressEnterAndExit(first);
                final String output = output();
                assertTrue(output.contains("Locking lock_partial.txt (partial)"));
                assertTrue(output.contains("EXIT"));
                assertNotNull(channel.tryLock());
            }
        }
        finally
        {
            // Kills the child even when an assertion fails.
            first.destroyForcibly();
        }

        final byte[] before = Files.readAllBytes(partial.toPath());
        final Process second = start();
        try
        {
            pressEnterAndExit(second);
            // The second run must leave the partial file byte for byte unchanged.
            assertArrayEquals(before, Files.readAllBytes(partial.toPath()));
        }
        finally
        {
            second.destroyForcibly();
        }
    }

    @Test
    public void writerFailureExitsWithOne() throws Exception
    {
        // A directory with the full file's name makes the child's write fail.
        assertTrue(new File(folder.getRoot(), "lock_full.txt").mkdir());
        final Process process = start();
        try
        {
            assertTrue(process.waitFor(30, TimeUnit.SECONDS));
            assertEquals(1, process.exitValue());
            assertTrue(output().contains("at LockFile"));
        }
        finally
        {
            process.destroyForcibly();
        }
    }

    private Process start() throws Exception
    {
        final String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        // Runs the child from the same class location that LockFile was loaded from here.
        final String classes = Paths.get(LockFile.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
        return new ProcessBuilder(java, "-cp", classes, "LockFile").directory(folder.getRoot()).redirectErrorStream(true)
            .redirectOutput(new File(folder.getRoot(), "output.txt")).start();
    }

    private static void pressEnterAndExit(final Process process) throws Exception
    {
        process.getOutputStream().write('\n');
        process.getOutputStream().flush();
        assertTrue(process.waitFor(30, TimeUnit.SECONDS));
        assertEquals(0, process.exitValue());
    }

    private String output() throws Exception
    {
        return read(new File(folder.getRoot(), "output.txt"));
    }

    private static String read(final File file) throws Exception
    {
        // Decodes with the platform default charset.
        return file.isFile() ? new String(Files.readAllBytes(file.toPath())) : "";
    }
}
