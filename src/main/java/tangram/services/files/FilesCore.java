/*
 * Serves a file area rooted at the configured files path: it lists files and folders, resolves
 * single files for download and stores uploads. Every path is resolved through getFolderNoCheck
 * and checkInsideFilesPath, which reject anything that normalizes to a location outside the root,
 * and names ending in .tmp are hidden or refused. Listings use FileFilterEx to choose files or
 * directories, skip temporary names, apply a modification cutoff and match a regex against the
 * lower-cased name. An upload writes to a .tmp sibling first and renames it afterwards, so a
 * partly written file carries a name that listings and getFile skip.
 */
package tangram.services.files;

import java.io.File;
import java.io.FileFilter;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import tangram.services.App;
import tangram.services.AppInfo;
import tangram.services.FileUtils;
import tangram.services.Utils;
import tangram.services.files.data.Folder;
import tangram.services.files.data.FolderFile;
import tangram.services.files.data.Info;

public final class FilesCore {

    private final static String EXT_TEMPORARY = ".tmp";   // ak subor konci na tuto priponu, ignoruje sa

    private FilesCore() {
    }

    /**
     * Reports the application version and the current server time, with no file access.
     */
    public static Info loadInfo() throws Exception {
        Info info = new Info();
        info.version = AppInfo.VERSION;
        info.time = new Date();
        return info;
    }

    /**
     * Lists only the regular files directly inside folder, with no recursion, sorted in File's
     * natural pathname order. A null regex or modifiedForm disables that filter, and a null result
     * from listFiles yields an empty list.
     */
    public static List<FolderFile> loadFiles(String folder, String regex, Date modifiedForm) throws Exception {
        File path = getFolderWithCheck(folder);
        Pattern pattern = null;
        if (regex != null) {
            pattern = Pattern.compile(regex);
        }
        FileFilterEx filter = new FileFilterEx(pattern, modifiedForm, false, true);
        File[] files = path.listFiles(filter);
        if (files == null) {
            files = new File[0];
        } else {
            Arrays.sort(files);
        }
        ArrayList<FolderFile> folderFiles = new ArrayList<FolderFile>(files.length);
        for (File file : files) {
            FolderFile ff = new FolderFile();
            ff.file = file.getName();
            ff.size = file.length();
            ff.time = new Date(file.lastModified());
            folderFiles.add(ff);
        }
        return folderFiles;
    }

    /**
     * Lists directories depth-first, adding each parent before its own subfolders, with names
     * relative to folder; a directory the regex rejects is neither listed nor entered.
     */
    public static List<Folder> loadFolders(String folder, String regex, boolean recursive) throws Exception {
        Pattern pattern = null;
        if (regex != null) {
            pattern = Pattern.compile(regex);
        }
        FileFilterEx filter = new FileFilterEx(pattern, null, true, false);
        ArrayList<Folder> folders = new ArrayList<Folder>();
        FilesCore.addFolders(folders, folder, null, filter, recursive);
        return folders;
    }

    /**
     * subfolder is null on the first call and grows by one name at each level; unlike loadFiles, a
     * null listing only ends this branch.
     */
    private static void addFolders(ArrayList<Folder> folders, String folder, String subfolder, FileFilterEx filter, boolean recursive) throws Exception {
        File path = getFolderWithCheck(Utils.strExt(folder, "/", subfolder));
        File[] files = path.listFiles(filter);
        if (files == null) {
            return;
        }
        Arrays.sort(files);
        for (File file : files) {
            Folder f = new Folder();
            f.name = Utils.strExt(subfolder, "/", file.getName());
            folders.add(f);
            if (recursive) {
                addFolders(folders, folder, f.name, filter, recursive);
            }
        }
    }

    public static File getFolderNoCheck(String folder) throws Exception {
        // A folder of "pictures" or "pictures/..." in any letter case is redirected:
        // "Pictures/big" keeps substring(8) "/big" and becomes "items/pictures/big".
        if (folder != null && folder.matches("(?i)pictures(/.*)?")) {
            folder = "items/pictures" + folder.substring(8);
        }
        String path = App.getConfig().getFilesPath();
        // An empty or null folder means the files root itself.
        File file = Utils.isEmpty(folder) ? new File(path) : new File(path, folder);
        checkInsideFilesPath(file);
        if (isFileOrDirTemporary(folder)) {
            throw new Exception("Neprístupný dočasný adresár " + file.getAbsolutePath());
        }
        return file;
    }

    /**
     * Both paths are made absolute and normalized, so "." and ".." segments are resolved before
     * the comparison. Path.startsWith compares whole name elements, so a sibling such as files2
     * beside files fails. Example: folder "../x" normalizes to a path beside the root and throws.
     */
    private static void checkInsideFilesPath(File file) throws Exception {
        Path base = new File(App.getConfig().getFilesPath(), ".").toPath().toAbsolutePath().normalize();
        Path target = file.toPath().toAbsolutePath().normalize();
        if (!target.startsWith(base)) {
            throw new Exception("Neprístupná cesta " + file.getAbsolutePath());
        }
    }

    /**
     * Resolves like getFolderNoCheck and also requires an existing directory, so callers fail
     * early with the full path in the message.
     */
    public static File getFolderWithCheck(String folder) throws Exception {
        File file = getFolderNoCheck(folder);
        if (!file.isDirectory()) {
            throw new Exception("Neexistuje adresár " + file.getAbsolutePath());
        }
        return file;
    }

    /**
     * fileName is checked for containment again because it may itself hold separators or "..". The
     * target must be an existing regular file whose name does not end in .tmp.
     */
    public static File getFile(String folder, String fileName) throws Exception {
        File path = getFolderWithCheck(folder);
        File file = new File(path, fileName);
        checkInsideFilesPath(file);
        if (!file.isFile()) {
            throw new Exception("Neexistuje súbor " + file.getAbsolutePath());
        }
        if (isFileOrDirTemporary(fileName)) {
            throw new Exception("Neprístupný dočasný súbor " + file.getAbsolutePath());
        }
        return file;
    }


    /**
     * Case-insensitive suffix test that needs at least one character before the suffix: "data.TMP"
     * counts as temporary, but ".tmp" alone (length 4) and null do not.
     */
    public static boolean isFileOrDirTemporary(String name) {
        if (name == null || name.length() <= EXT_TEMPORARY.length()) {
            return false;
        }
        return EXT_TEMPORARY.equalsIgnoreCase(Utils.strRight(name, EXT_TEMPORARY.length()));
    }

    /**
     * Shared by both listings: the two flags decide whether directories and regular files may
     * pass, and each entry must also pass the name, time and regex tests in accept.
     */
    private static class FileFilterEx implements FileFilter {
        private Pattern pattern;
        private Date modifiedForm;
        private boolean canDirectory;
        private boolean canFile;

        private FileFilterEx(Pattern pattern, Date modifiedForm, boolean canDirectory, boolean canFile) {
            this.pattern = pattern;
            this.modifiedForm = modifiedForm;
            this.canDirectory = canDirectory;
            this.canFile = canFile;
        }

        @Override
        public boolean accept(File file) {
            if (file.isDirectory() && !canDirectory) {
                return false;
            }
            if (file.isFile() && !canFile) {
                return false;
            }

            String name = file.getName();
            if (isFileOrDirTemporary(name)) {
                return false;
            }
            // The cutoff is inclusive: a file modified exactly at modifiedForm passes, and one
            // modified a millisecond earlier is dropped.
            if (modifiedForm != null && modifiedForm.getTime() > file.lastModified()) {
                return false;
            }
            // The whole lower-cased name must match, so patterns should be written in lower case:
            // ".*\.xml" accepts "A.XML".
            if (pattern != null && !pattern.matcher(name.toLowerCase()).matches()) {
                return false;
            }
            return true;
        }

    }

    /**
     * Names ending in .tmp are refused up front because that suffix marks files still being
     * written. The folder is resolved without the existence check and created if needed. Data goes
     * to the target name plus .tmp and is renamed to the final name only after uploadFile returns.
     */
    public static void upload(String folder, String file, long bytes, InputStream inputStream) throws Exception {
        if (isFileOrDirTemporary(folder)) {
            throw new Exception("Adresár " + folder + " má príponu " + EXT_TEMPORARY);
        }
        if (isFileOrDirTemporary(file)) {
            throw new Exception("Súbor " + file + " má príponu " + EXT_TEMPORARY);
        }
        File p = getFolderNoCheck(folder);
        FileUtils.createDirsIfNeed(p);
        File f = new File(p, file);
        // Checked again because file may contain separators or "..".
        checkInsideFilesPath(f);
        File tmp = new File(f.getAbsoluteFile() + EXT_TEMPORARY);
        FileUtils.uploadFile(tmp, bytes, inputStream);
        FileUtils.renameFileLazy(tmp, f);
    }

}
