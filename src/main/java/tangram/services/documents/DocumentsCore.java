/*
 * Keeps each module's documents as files on disk and mirrors them in a `documents` SQL table that
 * serves as a catalog. Files live under the configured files path in documents/<module>/<two-digit
 * partition>/, and each file is named `owner_brand_document`. A sibling `.data` file holds the
 * user and note. Each public change method first validates its names, then writes the catalog row,
 * then places the file through a `.tmp` file and a rename, then rewrites the `.data` file, and
 * commits last. `rebuildCatalog` walks the partitions and refills the table from the files and
 * their `.data` companions.
 */
package tangram.services.documents;

import java.io.File;
import java.io.FileFilter;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import tangram.services.App;
import tangram.services.AppInfo;
import tangram.services.FileUtils;
import tangram.services.SqlConnection;
import tangram.services.Utils;
import tangram.services.documents.data.Document;
import tangram.services.files.data.Info;

public class DocumentsCore {
  private DocumentsCore() {
  }

  /**
   * Fills a new Info with the application version and the current server time.
   */
  public static Info loadInfo() throws Exception {
    Info info = new Info();
    info.version = AppInfo.VERSION;
    info.time = new Date();
    return info;
  }

  /**
   * Unlike `loadDocuments`, this does not sort, so which match comes first depends on the order
   * that `File.listFiles` returns. That order is unspecified.
   */
  public static File getFirstDocumentFile(String module, String brand, String owner) throws Exception {
    verifyModule(module);
    verifyOwner(owner);
    File dir = getOwnerDir(module, owner);
    FilterDocuments filter = new FilterDocuments(owner, brand);
    // `listFiles` returns null when the partition folder does not exist or cannot be read, so a
    // missing folder counts the same as no documents.
    File[] files = dir.listFiles(filter);
    if (files == null || files.length == 0) {
      return null;
    }
    return files[0];
  }

  public static List<Document> loadDocuments(String module, String brand, String owner) throws Exception {
    verifyModule(module);
    verifyOwner(owner);
    File dir = getOwnerDir(module, owner);
    FilterDocuments filter = new FilterDocuments(owner, brand);
    File[] files = dir.listFiles(filter);
    if (files == null || files.length == 0) {
      return new ArrayList<>(0);
    }
    // Sorting by path gives a stable order by name. All files here share one partition folder.
    Arrays.sort(files);
    ArrayList<Document> docs = new ArrayList<>(files.length);
    for (File file : files) {
      // `loadDocument` returns null for names it cannot split into three parts, and those files
      // are left out of the result.
      Document doc = loadDocument(module, file);
      if (doc != null) {
        docs.add(doc);
      }
    }
    return docs;
  }

  public static void addDocument(SqlConnection connection, String module,
      String owner, String brand, String document, String note, String user,
      long bytes, Date modified, InputStream inputStream) throws Exception {
    // Validation runs before any path is built. It rejects `_` in owner and brand, and rejects the
    // `.tmp` and `.data` suffixes on the document name, so the path built from these names splits
    // back uniquely.
    verify(module, owner, brand, document);
    File fileAdd = getDocumentFile(module, owner, brand, document);
    if (fileAdd.isFile()) {
      throw new Exception("Súbor dokumentu " + document + " už existuje");
    }
    // `xd` is stored both as the catalog timestamp and as the `.data` file's modified time. This
    // lets `rebuildCatalog` recover it later.
    long xd = System.currentTimeMillis();
    // The MERGE revives a row that is marked deleted, because it resets `deleted` to null. Commit
    // happens only at the end, so a failure in the file steps below leaves this row uncommitted on
    // the connection.
    addToCatalog(connection, module, owner, brand, document, note, bytes, modified, user, xd);
    createFolderForFileIfNeed(fileAdd);
    File fileTmp = new File(fileAdd.getAbsoluteFile() + EXT_TEMPORARY);
    FileUtils.uploadFile(fileTmp, bytes, inputStream);
    FileUtils.setModifiedSafe(fileTmp, modified);
    FileUtils.renameFileLazy(fileTmp, fileAdd);
    writeData(module, owner, brand, document, note, user, xd);
    connection.commit();
  }

  public static void copyDocument(SqlConnection connection, String module,
      String ownerFrom, String ownerTo, String brand, String document,
      String note, String user) throws Exception {
    verify(module, ownerFrom, brand, document);
    verify(module, ownerTo, brand, document);
    File fileFrom = getDocumentFileMustExists(module, ownerFrom, brand, document);
    File fileTo = getDocumentFile(module, ownerTo, brand, document);
    if (fileTo.isFile()) {
      throw new Exception("Súbor dokumentu " + document + " už existuje pre vlastníka " + ownerTo);
    }
    long xd = System.currentTimeMillis();
    // Size and modified time come from the source file, and `COPY_ATTRIBUTES` keeps that modified
    // time on the copy. Catalog and disk therefore agree.
    long bytes = fileFrom.length();
    Date modified = new Date(fileFrom.lastModified());
    addToCatalog(connection, module, ownerTo, brand, document, note, bytes, modified, user, xd);
    createFolderForFileIfNeed(fileTo);
    Files.copy(fileFrom.toPath(), fileTo.toPath(), StandardCopyOption.COPY_ATTRIBUTES);
    writeData(module, ownerTo, brand, document, note, user, xd);
    connection.commit();
  }

  public static void changeOnlyContent(SqlConnection connection, String module,
      String owner, String brand, String document, String user,
      long bytes, Date modified, InputStream inputStream) throws Exception {
    verify(module, owner, brand, document);
    File file = getDocumentFileMustExists(module, owner, brand, document);
    File fileData = getDataFile(module, owner, brand, document);
    Document doc = new Document();
    // The existing `.data` file is read only to keep the current note. If it is unreadable,
    // `loadDataSafe` puts the error text in `doc.note`, and that text becomes the exception
    // message. If it is missing, the fresh Document's note is kept.
    if (!loadDataSafe(fileData, doc)) {
      throw new Exception(doc.note);
    }
    long xd = System.currentTimeMillis();
    // Old and new keys are the same, so this only refreshes size, times, user and the `deleted`
    // flag.
    changeInCatalog(connection, module, owner, brand, document, owner,
        brand, document, doc.note, bytes, modified, user, xd);
    File fileTmp = new File(file.getAbsoluteFile() + EXT_TEMPORARY);
    FileUtils.uploadFile(fileTmp, bytes, inputStream);
    FileUtils.setModifiedSafe(fileTmp, modified);
    FileUtils.renameFileLazy(fileTmp, file);
    writeData(module, owner, brand, document, doc.note, user, xd);
    connection.commit();
  }

  public static void changeWithContent(SqlConnection connection, String module,
      String ownerOld, String ownerNew, String brandOld, String brandNew,
      String documentOld, String documentNew, String note, String user,
      long bytes, Date modified, InputStream inputStream) throws Exception {
    verify(module, ownerOld, brandOld, documentOld);
    File fileOld = getDocumentFileMustExists(module, ownerOld, brandOld, documentOld);
    verify(module, ownerNew, brandNew, documentNew);
    File fileNew = getDocumentFile(module, ownerNew, brandNew, documentNew);
    // `File.equals` follows the file system's name comparison. On a case-insensitive system, a
    // rename that only changes letter case counts as not changed, so the existence check does not
    // trip on the file itself.
    boolean filenameChanged = !fileOld.equals(fileNew);
    if (filenameChanged && fileNew.isFile()) {
      throw new Exception("Súbor dokumentu " + documentNew + " už existuje");
    }
    long xd = System.currentTimeMillis();
    changeInCatalog(connection, module, ownerOld, brandOld, documentOld, ownerNew,
        brandNew, documentNew, note, bytes, modified, user, xd);
    createFolderForFileIfNeed(fileNew);
    File fileTmp = new File(fileNew.getAbsoluteFile() + EXT_TEMPORARY);
    FileUtils.uploadFile(fileTmp, bytes, inputStream);
    FileUtils.setModifiedSafe(fileTmp, modified);
    FileUtils.renameFileLazy(fileTmp, fileNew);
    writeData(module, ownerNew, brandNew, documentNew, note, user, xd);
    // Old files are removed only after the new content and `.data` are in place. When the name is
    // unchanged, the rename above has already replaced the file, and deleting here would remove
    // the new content.
    if (filenameChanged) {
      FileUtils.deleteIfExists(fileOld);
      File fileData = getDataFile(module, ownerOld, brandOld, documentOld);
      FileUtils.deleteIfExists(fileData);
    }
    connection.commit();
  }

  public static void changeWithoutContent(SqlConnection connection, String module,
      String ownerOld, String ownerNew, String brandOld, String brandNew,
      String documentOld, String documentNew, String note, String user) throws Exception {
    verify(module, ownerOld, brandOld, documentOld);
    File fileOld = getDocumentFileMustExists(module, ownerOld, brandOld, documentOld);
    verify(module, ownerNew, brandNew, documentNew);
    File fileNew = getDocumentFile(module, ownerNew, brandNew, documentNew);
    boolean filenameChanged = !fileOld.equals(fileNew);
    if (filenameChanged && fileNew.isFile()) {
      throw new Exception("Súbor dokumentu " + documentNew + " už existuje");
    }
    long xd = System.currentTimeMillis();
    // No new content arrives, so the catalog keeps the size and time of the file being moved.
    long bytes = fileOld.length();
    Date modified = new Date(fileOld.lastModified());
    changeInCatalog(connection, module, ownerOld, brandOld, documentOld, ownerNew,
        brandNew, documentNew, note, bytes, modified, user, xd);
    // Equal paths mean nothing on disk moves, and only the `.data` file is rewritten.
    if (!fileOld.getAbsolutePath().equals(fileNew.getAbsolutePath())) {
      if (filenameChanged) {
        createFolderForFileIfNeed(fileNew);
        FileUtils.renameFileLazy(fileOld, fileNew);
      } else {
        // Reached when the paths differ but `File.equals` treats them as the same file, as with a
        // case-only rename on a case-insensitive system. Renaming through a temporary name makes
        // the new letter case take effect.
        File fileTmp = new File(fileNew.getAbsoluteFile() + EXT_TEMPORARY);
        FileUtils.renameFileLazy(fileOld, fileTmp);
        FileUtils.renameFileLazy(fileTmp, fileNew);
      }
    }
    writeData(module, ownerNew, brandNew, documentNew, note, user, xd);
    // For a case-only rename, the old and new `.data` files are the same file, so skipping the
    // delete keeps the one just written.
    if (filenameChanged) {
      File fileData = getDataFile(module, ownerOld, brandOld, documentOld);
      FileUtils.deleteIfExists(fileData);
    }
    connection.commit();
  }

  public static void changeOwner(SqlConnection connection, String module,
      String ownerOld, String ownerNew, String user) throws Exception {
    // A null brand builds a filter for every document of the old owner. Each move commits
    // separately inside `changeWithoutContent`, so a failure partway leaves the earlier moves
    // committed.
    List<Document> documents = loadDocuments(module, null, ownerOld);
    for (Document doc : documents) {
      // Brand and document name are passed as both old and new, so only the owner, and with it the
      // partition folder, changes.
      changeWithoutContent(connection, module, ownerOld, ownerNew, doc.brand,
          doc.brand, doc.document, doc.document, doc.note, user);
    }
  }

  public static void deleteDocument(SqlConnection connection, String module,
      String owner, String brand, String document, String user) throws Exception {
    verify(module, owner, brand, document);
    // The catalog row is only flagged with `deleted='A'`, not removed. Deleting files that are
    // already missing goes through `deleteIfExists`, so the call also works for a document with no
    // file.
    markDeletedInCatalog(connection, module, owner, brand, document, user);
    File file = getDocumentFile(module, owner, brand, document);
    FileUtils.deleteIfExists(file);
    File fileData = getDataFile(module, owner, brand, document);
    FileUtils.deleteIfExists(fileData);
    connection.commit();
  }

  public static void deleteDocuments(SqlConnection connection, String module,
      String owner, String user) throws Exception {
    verifyModule(module);
    verifyOwner(owner);
    File dir = getOwnerDir(module, owner);
    // The filter uses only the owner prefix, so documents of every brand for this owner are
    // removed.
    FilterDocuments filter = new FilterDocuments(owner);
    File[] files = dir.listFiles(filter);
    if (files == null || files.length == 0) {
      return;
    }
    for (File file : files) {
      String filename = file.getName();
      Document doc = new Document();
      // Names that do not split into owner, brand and document are logged and left on disk. Each
      // valid one is deleted and committed on its own, and a catalog failure is only logged.
      if (extractInfoFromFilename(filename, doc)) {
        FileUtils.deleteIfExists(file);
        File fileData = getDataFile(module, doc.owner, doc.brand, doc.document);
        FileUtils.deleteIfExists(fileData);
        markDeletedInCatalogSafeAndCommit(connection, module, owner, doc.brand, doc.document, user);
      }
    }
  }

  private static void writeData(String module, String owner, String brand,
      String document, String note, String user, long xd) throws Exception {
    // The format is a first line `USER:<user>`, followed by the note's lines when there is a note.
    // `loadDataSafe` reads this same layout back.
    File file = getDataFile(module, owner, brand, document);
    try {
      File tmp = new File(file.getAbsoluteFile() + EXT_TEMPORARY);
      StringBuilder data = new StringBuilder();
      data.append(DATA_USER);
      data.append(user);
      if (!Utils.isEmpty(note)) {
        data.append('\n');
        data.append(note);
      }
      Files.write(tmp.toPath(), data.toString().getBytes(DATA_CHARSET));
      FileUtils.renameFileLazy(tmp, file);
      // The modified time of the `.data` file carries `xd`, the record time. `loadDataSafe` turns
      // it back into `Document.recorded`.
      FileUtils.setModifiedSafe(file, xd);
    } catch (Throwable e) {
      throw new Exception("Chyba pri vytváraní súboru popisu " + file.getAbsolutePath(), e);
    }
  }

  public static void rebuildCatalog(SqlConnection connection, String module) throws Exception {
    verifyModule(module);
    File moduleDir = getModuleDir(module);
    FilterPartitions filter = new FilterPartitions();
    // `FilterPartitions` keeps only two-digit folder names, the same names `getPartition`
    // produces. Anything else in the module folder is ignored.
    File[] partitions = moduleDir.listFiles(filter);
    if (partitions == null) {
      partitions = new File[0];
    } else {
      Arrays.sort(partitions);
    }
    PreparedStatement st = null;
    try {
      // Only rows with a null URL are replaced, so rows of this module that carry a URL survive a
      // rebuild.
      st = connection.prepareStatement(
          "DELETE documents WHERE modul=? AND URL IS NULL");
      st.setString(1, module);
      st.executeUpdate();
      // The delete statement is closed before the insert statement is prepared. The finally block
      // then closes whichever statement `st` holds at that moment.
      connection.closeSafe(st);
      st = prepareInsertToCatalog(connection);
      for (File partitionDir : partitions) {
        rebuildCatalogPartition(st, module, partitionDir);
      }
      connection.commit();
    } finally {
      connection.closeSafe(st);
    }
  }

  private static void rebuildCatalogPartition(PreparedStatement st,
      String module, File partitionDir) throws Exception {
    // With no prefix, every regular file that is neither `.data` nor `.tmp` becomes a candidate,
    // whatever its owner.
    FilterDocuments filter = new FilterDocuments();
    File[] files = partitionDir.listFiles(filter);
    if (files == null || files.length == 0) {
      return;
    }
    Arrays.sort(files);
    for (File file : files) {
      Document doc = loadDocument(module, file);
      if (doc != null) {
        executeInsertToCatalog(st, module, doc);
      }
    }
  }

  private static PreparedStatement prepareInsertToCatalog(SqlConnection connection) throws Exception {
    String sql = "INSERT INTO documents(modul,origxx,druh,nazov,popis,"
        + "file_size,file_modified,xo,xd) VALUES(?,?,?,?,?,?,?,?,?)";
    return connection.prepareStatement(sql);
  }

  private static void executeInsertToCatalog(PreparedStatement st, String module, Document doc) throws Exception {
    st.setString(1, module);
    st.setString(2, doc.owner);
    st.setString(3, doc.brand);
    st.setString(4, doc.document);
    // The note is passed through `Utils.strTruncate` with a limit of 250 before insert. A long
    // multi-line note is cut at that limit.
    st.setString(5, Utils.strTruncate(doc.note, 250));
    st.setLong(6, doc.size);
    st.setTimestamp(7, SqlConnection.getSqlDateTime(doc.time));
    st.setString(8, doc.user);
    // `recorded` is the `.data` file's modified time when that file exists, so `xd` comes back as
    // written by `writeData`. Without a `.data` file, it falls back to the document file's time.
    st.setTimestamp(9, new Timestamp(doc.recorded.getTime()));
    st.executeUpdate();
  }

  private static void addToCatalog(SqlConnection connection, String module,
      String owner, String brand, String document, String note, long bytes,
      Date modified, String xo, long xd) throws Exception {
    // The key is (modul, origxx, druh, nazov). Parameters 1–9 fill the match and update, and 10–18
    // repeat the same values for the insert.
    String sql = "MERGE INTO documents USING DUAL ON(modul=? and origxx=? and druh=? and nazov=?)\n"
        + "WHEN MATCHED THEN UPDATE SET popis=?,file_size=?,file_modified=?,xo=?,xd=?,deleted=null\n"
        + "WHEN NOT MATCHED THEN INSERT(modul,origxx,druh,nazov,popis,file_size,file_modified,xo,xd) VALUES(?,?,?,?,?,?,?,?,?)";
    PreparedStatement st = connection.prepareStatement(sql);
    try {
      st.setString(1, module);
      st.setString(2, owner);
      st.setString(3, brand);
      st.setString(4, document);
      st.setString(5, note);
      st.setLong(6, bytes);
      st.setTimestamp(7, SqlConnection.getSqlDateTime(modified));
      st.setString(8, xo);
      st.setTimestamp(9, new Timestamp(xd));
      st.setString(10, module);
      st.setString(11, owner);
      st.setString(12, brand);
      st.setString(13, document);
      st.setString(14, note);
      st.setLong(15, bytes);
      st.setTimestamp(16, SqlConnection.getSqlDateTime(modified));
      st.setString(17, xo);
      st.setTimestamp(18, new Timestamp(xd));
      st.executeUpdate();
    } finally {
      connection.closeSafe(st);
    }
  }

  private static void changeInCatalog(SqlConnection connection, String module,
      String ownerOld, String brandOld, String documentOld, String ownerNew,
      String brandNew, String documentNew, String note, long bytes,
      Date modified, String xo, long xd) throws Exception {
    // Moves the row to the new key and clears `deleted`. If no row matches the old key, nothing is
    // updated and no error is raised.
    String sql = "UPDATE documents SET origxx=?,druh=?,nazov=?,"
        + "popis=?,file_size=?,file_modified=?,xo=?,xd=?,deleted=null "
        + "WHERE modul=? and origxx=? and druh=? and nazov=?";
    PreparedStatement st = connection.prepareStatement(sql);
    try {
      st.setString(1, ownerNew);
      st.setString(2, brandNew);
      st.setString(3, documentNew);
      st.setString(4, note);
      st.setLong(5, bytes);
      st.setTimestamp(6, SqlConnection.getSqlDateTime(modified));
      st.setString(7, xo);
      st.setTimestamp(8, new Timestamp(xd));
      st.setString(9, module);
      st.setString(10, ownerOld);
      st.setString(11, brandOld);
      st.setString(12, documentOld);
      st.executeUpdate();
    } finally {
      connection.closeSafe(st);
    }
  }

  private static void markDeletedInCatalog(SqlConnection connection,
      String module, String owner, String brand, String document,
      String xo) throws Exception {
    // The deletion time is taken here, not passed in, so each call stamps its own current time.
    long xd = System.currentTimeMillis();
    String sql = "UPDATE documents SET deleted='A',xo=?,xd=? "
        + "WHERE modul=? and origxx=? and druh=? and nazov=?";
    PreparedStatement st = connection.prepareStatement(sql);
    try {
      st.setString(1, xo);
      st.setTimestamp(2, new Timestamp(xd));
      st.setString(3, module);
      st.setString(4, owner);
      st.setString(5, brand);
      st.setString(6, document);
      st.executeUpdate();
    } finally {
      connection.closeSafe(st);
    }
  }

  /**
   * Mark document deleted in catalog, safe and commit transaction. If any error occurs, it
   * will be logged and will not be thrown up. If operation was successful, transaction
   * is committed.
   */
  private static void markDeletedInCatalogSafeAndCommit(
      SqlConnection connection,
      String module,
      String owner,
      String brand,
      String document,
      String xo) throws Exception {
    // The commit sits inside the try, so it runs only when the update succeeds. A failure anywhere
    // is logged and swallowed.
    long xd = System.currentTimeMillis();
    PreparedStatement st = null;
    try {
      String sql = "UPDATE documents SET deleted='A',xo=?,xd=? "
          + "WHERE modul=? and origxx=? and druh=? and nazov=?";
      st = connection.prepareStatement(sql);
      st.setString(1, xo);
      st.setTimestamp(2, new Timestamp(xd));
      st.setString(3, module);
      st.setString(4, owner);
      st.setString(5, brand);
      st.setString(6, document);
      st.executeUpdate();
      connection.commit();
    } catch (Throwable e) {
      App.logError(e);
    } finally {
      connection.closeSafe(st);
    }
  }

  private static Document loadDocument(String module, File file) {
    Document doc = new Document();
    String filename = file.getName();
    if (!extractInfoFromFilename(filename, doc)) {
      return null;
    }
    // The defaults hold when there is no `.data` file. `loadDataSafe` returns true in that case
    // without touching them, and `recorded` stays equal to the file time.
    doc.size = file.length();
    doc.time = new Date(file.lastModified());
    doc.note = "Chýba súbor popisu dokumentu";
    doc.user = "?";
    doc.recorded = doc.time;
    File fileData = getDataFile(module, doc.owner, doc.brand, doc.document);
    loadDataSafe(fileData, doc);
    return doc;
  }

  /**
   * Splits at the first two `_` characters. For example, `ABC_inv_report_2.pdf` gives owner `ABC`,
   * brand `inv` and document `report_2.pdf`, because only the document name may contain `_`.
   */
  private static boolean extractInfoFromFilename(String filename, Document doc) {
    int ownerEnd = filename.indexOf(FILE_PRM_DIV);
    // `indexOf` returns -1 for no separator and 0 for a leading one. Both mean an empty or missing
    // owner.
    if (ownerEnd < 1) {
      return warningInvalidFilename(filename);
    }
    int brandEnd = filename.indexOf(FILE_PRM_DIV, ownerEnd + 1);
    if (brandEnd < 1) {
      return warningInvalidFilename(filename);
    }
    String owner = filename.substring(0, ownerEnd);
    String brand = filename.substring(ownerEnd + 1, brandEnd);
    String document = filename.substring(brandEnd + 1);
    // Catches names such as `ABC_inv_` whose last part is empty, and names such as `ABC__x`, where
    // the second separator directly follows the first.
    if (owner.isEmpty() || brand.isEmpty() || document.isEmpty()) {
      return warningInvalidFilename(filename);
    }
    doc.owner = owner;
    doc.brand = brand;
    doc.document = document;
    return true;
  }

  private static boolean warningInvalidFilename(String filename) {
    App.logWarning("Názov súboru " + filename + " nemá správny formát");
    return false;
  }

  private static void createFolderForFileIfNeed(File file) throws Exception {
    File parent = file.getParentFile();
    FileUtils.createDirsIfNeed(parent);
  }

  private static File getModuleDir(String module) {
    String path = App.getConfig().getFilesPath();
    // Gives `<filesPath>/documents/<module>`. `verifyModule` rejects `.`, `..`, slashes and
    // backslashes, so the module stays a single folder name under documents.
    String folder = FOLDER_ROOT + "/" + module;
    return new File(path, folder);
  }

  private static File getOwnerDir(String module, String owner) {
    File moduleDir = getModuleDir(module);
    String partition = getPartition(owner);
    return new File(moduleDir, partition);
  }

  /**
   * Returns two digits partition name, where eventual short partition name
   * is padded with leading zero.
   */
  private static String getPartition(String owner) {
    // `hashCode % 100` lies in -99..99, so `abs` cannot overflow. For example, "a" has hash 97,
    // giving "97", and "ab" has hash 3105, giving 5, which is padded to "05".
    int hash99 = Math.abs(owner.hashCode() % 100);
    return (hash99 < 10) ? "0" + Integer.toString(hash99) : Integer.toString(hash99);
  }

  public static File getDocumentFile(String module, String owner, String brand, String document) {
    File dir = getOwnerDir(module, owner);
    // Owner and brand cannot contain `_`, so the first two separators always mark where they end.
    String filename = owner + FILE_PRM_DIV + brand + FILE_PRM_DIV + document;
    return new File(dir, filename);
  }

  public static File getDocumentFileMustExists(String module, String owner, String brand, String document) throws Exception {
    File file = getDocumentFile(module, owner, brand, document);
    if (!file.isFile()) {
      throw new Exception("Neexistuje súbor dokumentu " + document);
    }
    return file;
  }

  private static File getDataFile(String module, String owner, String brand, String document) {
    File dir = getOwnerDir(module, owner);
    String filename = owner + FILE_PRM_DIV + brand + FILE_PRM_DIV + document + EXT_DATA;
    return new File(dir, filename);
  }

  private static boolean isExtensionTemporary(String name) {
    // A name that is exactly `.tmp` is not treated as having the suffix. The comparison ignores
    // case, so `a.TMP` matches.
    if (name.length() <= EXT_TEMPORARY.length()) {
      return false;
    }
    return EXT_TEMPORARY.equalsIgnoreCase(Utils.strRight(name, EXT_TEMPORARY.length()));
  }

  private static boolean isExtensionData(String name) {
    if (name.length() <= EXT_DATA.length()) {
      return false;
    }
    return EXT_DATA.equalsIgnoreCase(Utils.strRight(name, EXT_DATA.length()));
  }

  private static boolean loadDataSafe(File file, Document document) {
    if (!file.isFile()) {
      // A missing `.data` file is not an error. The caller's defaults stay in place and the result
      // is true.
      return true;
    }
    try {
      // `recorded` is set before the checks, so it keeps the file time even when reading fails
      // later.
      document.recorded = new Date(file.lastModified());
      // Anything over 2048 bytes is refused rather than read into memory.
      if (file.length() > DATA_MAX) {
        throw new Exception("Súbor popisu dokumentu je príliš veľký, má " + file.length()
            + " bajtov, maximum je " + DATA_MAX + " bajtov");
      }
      List<String> lines = Files.readAllLines(file.toPath(), DATA_CHARSET);
      String h = lines.get(0);
      if (!h.startsWith(DATA_USER)) {
        throw new Exception("Prvý riadok nezačína " + DATA_USER);
      }
      document.user = h.substring(DATA_USER.length());
      document.note = joinLines(lines, 1);
      return true;
    } catch (Throwable e) {
      App.logError(e);
      // On failure, the note carries the path and the exception. Callers such as
      // `changeOnlyContent` surface it as their own message.
      document.note = "Chyba pri čítaní súboru " + file.getAbsolutePath()
          + "\n" + e.toString();
      return false;
    }
  }

  /**
   * Returns null when no lines exist from index `from` on. Empty lines before any text add no
   * separator, so `["", "x"]` joins to `x`.
   */
  private static String joinLines(List<String> lines, int from) {
    if (from >= lines.size()) {
      return null;
    }
    StringBuilder result = new StringBuilder();
    for (int i = from; i < lines.size(); i++) {
      if (result.length() > 0) {
        result.append('\n');
      }
      result.append(lines.get(i));
    }
    return (result.length() == 0) ? null : result.toString();
  }

  private static void verify(String module, String owner, String brand,
      String document) throws Exception {
    verifyModule(module);
    verifyOwner(owner);
    String invalid = firstInvalidChar(brand);
    if (invalid != null) {
      throw new Exception("Druh dokumentu " + brand + " obsahuje nepovolený znak " + invalid);
    }
    if (isExtensionTemporary(document)) {
      throw new Exception(
          "Súbor dokumentu " + document + " má nepovolenú príponu " + EXT_TEMPORARY);
    }
    if (isExtensionData(document)) {
      throw new Exception(
          "Súbor dokumentu " + document + " má nepovolenú príponu " + EXT_DATA);
    }
    invalid = firstInvalidCharDocument(document);
    if (invalid != null) {
      throw new Exception("Súbor dokumentu " + document + " obsahuje nepovolený znak " + invalid);
    }
  }

  private static void verifyModule(String module) throws Exception {
    if (isExtensionTemporary(module)) {
      throw new Exception("Module dokumentu " + module + " má nepovolenú príponu " + EXT_TEMPORARY);
    }
    String invalid = firstInvalidChar(module);
    if (invalid != null || module.equals("..") || module.equals(".")) {
      throw new Exception("Module dokumentu " + module + " obsahuje nepovolený znak "
          + (invalid != null ? invalid : "'.'"));
    }
  }

  private static void verifyOwner(String owner) throws Exception {
    String invalid = firstInvalidChar(owner);
    if (invalid != null) {
      throw new Exception("Vlastník dokumentu " + owner + " obsahuje nepovolený znak " + invalid);
    }
  }

  /**
   * Blocks path separators, wildcard characters, `:` and `_`, plus control characters below 32.
   * For example, tab (9) is reported as `0x09` and ESC (27) as `0x1B`.
   */
  private static String firstInvalidChar(String value) {
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      if (c == '\\' || c == '/' || c == '?' || c == '*' || c == ':' || c == FILE_PRM_DIV) {
        return "'" + c + "'";
      }
      // Codes below 16 have a single hex digit, so a `0` is added to keep two digits.
      if (c < 16) {
        return "0x0" + Integer.toHexString(c).toUpperCase();
      }
      if (c < 32) {
        return "0x" + Integer.toHexString(c).toUpperCase();
      }
    }
    return null;
  }

  /**
   * Finds the first prohibited symbol in @document parameter.
   *
   * WARNING: The rule about invalid symbols in document name differs from other
   * similar functions, because document name may contains any symbol except:
   * \ / ? * : and control characters (under DEC 32).
   */
  private static String firstInvalidCharDocument(String value) {
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      // Here `_` is allowed, which is why `extractInfoFromFilename` takes everything after the
      // second separator as the document name.
      if (c == '\\' || c == '/' || c == '?' || c == '*' || c == ':') {
        return "'" + c + "'";
      }
      if (c < 16) {
        return "0x0" + Integer.toHexString(c).toUpperCase();
      }
      if (c < 32) {
        return "0x" + Integer.toHexString(c).toUpperCase();
      }
    }
    return null;
  }

  /**
   * Accepts regular document files and skips `.data` and `.tmp` companions. With no prefix it
   * accepts every such file. With an owner, or an owner and a brand, it matches names starting
   * with `owner_` or `owner_brand_`.
   */
  private static class FilterDocuments implements FileFilter {
    private final String prefix;

    private FilterDocuments() {
      this.prefix = null;
    }

    private FilterDocuments(String owner) {
      this.prefix = owner + FILE_PRM_DIV;
    }

    private FilterDocuments(String owner, String brand) {
      String prefix = owner + FILE_PRM_DIV;
      // When `Utils.isEmpty` holds for the brand, the prefix stays `owner_` and matches every
      // brand of that owner.
      if (!Utils.isEmpty(brand)) {
        prefix += brand + FILE_PRM_DIV;
      }
      this.prefix = prefix;
    }

    @Override
    public boolean accept(File file) {
      if (!file.isFile()) {
        return false;
      }
      String name = file.getName();
      if (isExtensionData(name)) {
        return false;
      }
      if (isExtensionTemporary(name)) {
        return false;
      }
      if (prefix == null) {
        return true;
      }
      return name.startsWith(prefix);
    }
  }

  /**
   * Accepts only folders whose name is exactly two ASCII digits, matching the names `getPartition`
   * produces, such as `05` or `97`.
   */
  private static class FilterPartitions implements FileFilter {

    @Override
    public boolean accept(File file) {
      if (!file.isDirectory()) {
        return false;
      }
      String name = file.getName();
      if (name.length() != 2) {
        return false;
      }
      char c = name.charAt(0);
      if (c < '0' || c > '9') {
        return false;
      }
      c = name.charAt(1);
      if (c < '0' || c > '9') {
        return false;
      }
      return true;
    }

  }

  /**
   * The separator between owner, brand and document in file names. `firstInvalidChar` forbids it
   * in owner, brand and module.
   */
  private static final char FILE_PRM_DIV = '_';
  private static final String FOLDER_ROOT = "documents";
  /**
   * The suffix for files being written. Document names ending with it, in any letter case, are
   * rejected so they cannot collide with temporary files.
   */
  private static final String EXT_TEMPORARY = ".tmp";
  private static final String EXT_DATA = ".data";
  private static final Charset DATA_CHARSET = StandardCharsets.UTF_8;
  /**
   * The required start of the first line of every `.data` file. The rest of that line is the user.
   */
  private static final String DATA_USER = "USER:";
  /**
   * The largest `.data` file, in bytes, that `loadDataSafe` will read.
   */
  private static final long DATA_MAX = 2048L;

}
