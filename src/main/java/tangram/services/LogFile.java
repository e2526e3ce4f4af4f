/*
 * Appends lines to a text log with CRLF endings and flushes after each line. open() picks a
 * monthly file under a "log" directory in the working directory. Every I/O error is swallowed: a
 * failed open leaves writer null, and writes then do nothing.
 */
package tangram.services;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 Custom log file.
 */
public final class LogFile {

    private BufferedWriter writer;

    public void open(String path) {
        File logDir = new File("log");
        // Without the directory no file is opened, so later writes are ignored.
        if (!logDir.isDirectory() && !logDir.mkdirs()) {
            return;
        }

        // aktuálny mesiac pre názov log súboru
        Date now = new Date();
        String yyyymm = new SimpleDateFormat("yyyyMM").format(now);
        File file = new File(logDir, path + "_" + yyyymm + ".log");  // log/<názov>_YYYYMM.log

        openCustom(file);
    }

    public void openCustom(File file) {
        try {
            // Closing first lets the same instance switch to another file.
            close();
            writer = new BufferedWriter(new FileWriter(file, true));  // append=true
            // The length is read after opening in append mode, so only a file with earlier content
            // gets the empty separator line.
            if (file.length() > 0L) {
                writeSeparator();
            }
        } catch (Throwable e) {
            // zlyhalo otvorenie
        }
    }

    public void close() {
        if (writer == null) {
            return;
        }
        Utils.closeSafe(writer);
        writer = null;
    }

    public boolean isOpened() {
        return writer != null;
    }

    public void write(String s) {
        if (writer == null || s == null) {
            return;
        }
        try {
            writer.write(s);
            endLineAndFlush();
        } catch (Throwable e) {
            // zlyhalo zapisovanie
        }
    }

    public void writeSeparator() {
        if (writer == null) {
            return;
        }
        try {
            endLineAndFlush();
        } catch (Throwable e) {
            // zlyhalo zapisovanie
        }
    }

    private void endLineAndFlush() throws Exception {
        // používam Windows konce riadkov
        writer.write('\r');  // 13 = 0x0D CR
        writer.write('\n');  // 10 = 0x0A LF
        writer.flush();
    }

}
