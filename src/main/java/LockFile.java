/*
 * Creates lock_partial.txt once under a whole-file lock, then holds an exclusive lock on part of
 * it while a daemon thread locks lock_full.txt entirely and appends a timestamped line to it every
 * second. The main thread waits for a byte on standard input, then releases its lock and returns,
 * and the JVM stops the daemon thread.
 */
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.Date;

public class LockFile
{
    private static final String FULL_FILENAME = "lock_full.txt";
    private static final String PARTIAL_FILENAME = "lock_partial.txt";

    public static void main(final String[] args) throws Exception
    {
        System.out.println("Lock files test. Press enter to exit.\n\n");

        final StringBuilder sb = new StringBuilder();
        // 10,000 repeats of ten asterisks gives 100,000 characters, so each written line is that
        // plus the date prefix and CRLF.
        for (int i = 0; i < 10000; i++)
        {
            sb.append("**********");
        }
        sb.append("\r\n");

        {
            System.out.println("Locking lock_partial.txt (partial)");
            final File file = new File(PARTIAL_FILENAME);
            // The file is only created when absent, so reruns do not grow it.
            if (!file.exists())
            {
                final FileOutputStream os = new FileOutputStream(file, true);
                final FileChannel channel = os.getChannel();
                // With no arguments, lock() takes an exclusive lock over the whole file and blocks
                // until it is granted.
                final FileLock lock = channel.lock();

                try
                {
                    final ByteBuffer test = ByteBuffer.wrap(new StringBuffer().append(new Date()).append(" - ").append(sb.toString()).toString().getBytes());
                    channel.write(test);
                    os.flush();
                }
                finally
                {
                    lock.release();
                    channel.close();
                    os.close();
                }
            }
        }

        {
            final FileOutputStream os = new FileOutputStream(new File(PARTIAL_FILENAME), true);
            final FileChannel channel = os.getChannel();
            // Exclusive lock on bytes 100 to 199 (position 100, size 100); shared is false, which
            // needs the writable channel from the output stream.
            final FileLock lock = channel.lock(100, 100, false);

            try
            {
                final Thread thread = new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            System.out.println("Locking lock_full.txt (full)");

                            final File file = new File(FULL_FILENAME);
                            final FileOutputStream os = new FileOutputStream(file, true);
                            final FileChannel channel = os.getChannel();
                            final FileLock lock = channel.lock();

                            try
                            {
                                // The loop only ends by an exception, which runs the finally block
                                // and then the catch.
                                while(true)
                                {
                                    final ByteBuffer test = ByteBuffer.wrap(new StringBuffer().append(new Date()).append(" - ").append(sb.toString()).toString().getBytes());
                                    channel.write(test);
                                    os.flush();
                                    System.out.print('.');
                                    Thread.sleep(1000);
                                }
                            }
                            finally
                            {
                                lock.release();
                                channel.close();
                                os.close();
                            }
                        }
                        catch (Throwable e)
                        {
                            // Any failure, such as a lock that cannot be taken, ends the whole
                            // process with status 1.
                            e.printStackTrace();
                            System.exit(1);
                        }
                    }
                });

                // As a daemon, the endless writer cannot keep the JVM alive once main returns.
                thread.setDaemon(true);
                thread.start();

                // Blocks until Enter, keeping both locks held meanwhile.
                System.in.read();
            }
            finally
            {
                // Only the partial lock is released here; the daemon thread never reaches its
                // finally, so the full-file lock lasts until the process ends.
                lock.release();
                channel.close();
                os.close();
            }
        }

        System.out.println("EXIT");
    }
}
