/*
 * Static file helpers: directory creation, a size-checked write from a stream, a move with
 * retries, deletion and timestamp setting. Failures are rethrown as Exception with a Slovak
 * message, the absolute path and the original cause. deleteSafe and setModifiedSafe ignore errors.
 */
package tangram.services;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Date;

public final class FileUtils {
    /**
     * Five attempts 200 ms apart mean at most four pauses, or 800 ms of waiting.
     */
    private static final int RENAME_ATTEMPTS = 5;
    private static final long RENAME_PAUSE = 200L;

    private FileUtils() {
    }

    public static void createDirsIfNeed(File dir) throws Exception {
        // An existing directory returns at once. createDirectories also creates missing parents
        // and fails if a non-directory is in the way.
        if (dir.isDirectory()) {
            return;
        }
        try {
            Files.createDirectories(dir.toPath());
        } catch (Exception e) {
            throw new Exception("Nie je možné vytvoriť adresár " + dir.getAbsolutePath(), e);
        }
    }

    /**
     Writes exactly bytes bytes from the stream into the file (overwrites it), closes the stream.
     On error the file is deleted.
     */
    public static void uploadFile(File file, long bytes, InputStream is) throws Exception {
        // Counts every byte read, including those past the limit, so over-long input can be
        // detected.
        long received = 0L;
        try {
            // Default options create the file or truncate an existing one.
            try (OutputStream os = Files.newOutputStream(file.toPath())) {
                byte[] buf = new byte[65536];
                while (true) {
                    int n = is.read(buf);
                    if (n < 0) {
                        break;
                    }
                    // nadbytočné dáta sa dočítajú, ale nezapíšu
                    if (received + n <= bytes) {
                        // A chunk that would cross the limit is dropped whole. With bytes=100 and
                        // 80 written, a 50-byte chunk gives 130 > 100 and is not written.
                        os.write(buf, 0, n);
                    }
                    received += n;
                }
            }
            // Short input fails too: 60 of 100 bytes fails, and so does the 130 above.
            if (received != bytes) {
                throw new Exception("Prijatých " + received + " bajtov, očakávaných " + bytes + " bajtov");
            }
        } catch (Exception e) {
            // The output stream is already closed here, so the partial file can be deleted.
            deleteSafe(file);
            throw new Exception("Chyba pri zápise súboru " + file.getAbsolutePath(), e);
        } finally {
            // The input stream is closed whether the write succeeds or fails.
            Utils.closeSafe(is);
        }
    }

    /**
     Renames (moves) the file, an existing target is replaced. Retries a few times (file locked by another process).
     */
    public static void renameFileLazy(File from, File to) throws Exception {
        // A missing source fails at once instead of using up the retries.
        if (!from.exists()) {
            throw new Exception("Neexistuje súbor " + from.getAbsolutePath());
        }
        Exception error = null;
        for (int i = 0; i < RENAME_ATTEMPTS; i++) {
            if (i > 0) {
                // The pause comes only before a retry, never before the first attempt.
                Thread.sleep(RENAME_PAUSE);
            }
            try {
                Files.move(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
                return;
            } catch (Exception e) {
                error = e;
            }
        }
        // The last move failure is kept as the cause.
        throw new Exception("Nie je možné premenovať súbor " + from.getAbsolutePath() + " na " + to.getAbsolutePath(), error);
    }

    public static void deleteIfExists(File file) throws Exception {
        try {
            // A file that is already absent is not an error.
            Files.deleteIfExists(file.toPath());
        } catch (Exception e) {
            throw new Exception("Nie je možné zmazať súbor " + file.getAbsolutePath(), e);
        }
    }

    private static void deleteSafe(File file) {
        try {
            Files.deleteIfExists(file.toPath());
        } catch (Throwable e) {
        }
    }

    public static void setModifiedSafe(File file, Date modified) {
        // A null date leaves the timestamp unchanged.
        if (modified != null) {
            setModifiedSafe(file, modified.getTime());
        }
    }

    public static void setModifiedSafe(File file, long modified) {
        try {
            // setLastModified reports failure by returning false, and that result is ignored.
            file.setLastModified(modified);
        } catch (Throwable e) {
        }
    }
}
