/*
 * Static helpers for the application: log setup, running psql scripts and logging their output,
 * copying, comparing, deleting and zipping files with modification times kept, reading table
 * columns through Query, and small text and JSON file readers and writers. Failures are mostly
 * caught and turned into a fallback value such as false, -1, "", "ko", null or an empty list,
 * often after logging to the shared logger. Scripts go through copyScriptPsqlToTempForClient into
 * the session temp directory, run from there via execPsqlScript, and writeScriptLog records each
 * result.
 */
package evdevan;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

         /**
          * Null until initLog runs, so any helper that logs before then throws
          * NullPointerException.
          */
         public static Logger logger;

         /**
          * Creates the logs folder if needed and attaches a file handler that replaces the
          * previous EvdeVan.log on each start; any failure is swallowed, leaving the logger set
          * but possibly without a file.
          */
         public static void initLog() {
        logger = Logger.getLogger("EvdeVan");
        logger.setLevel(Level.ALL);
        FileHandler fh;
        try {
            File dir = new File(EvdeVan.app_dir + "logs");
            if (!dir.exists()) {
                dir.mkdirs();
            }
            fh = new FileHandler(EvdeVan.app_dir + "logs/EvdeVan.log");
            logger.addHandler(fh);
            SimpleFormatter formatter = new SimpleFormatter();
            fh.setFormatter(formatter);
            logger.info("Start application version:" + EvdeVan.version);
        } catch (Exception e) {
        }
    }

    /**
     * Returns subfolder names, not paths; a null or missing folder gives an empty array.
     */
    public static String[] getDirectoriesList(File dir) {
        if (dir != null && dir.exists()) {
            String[] dirs = dir.list(new FilenameFilter() {
                @Override
                public boolean accept(File current, String name) {
                    return new File(current, name).isDirectory();
                }
            });
            return dirs;
        } else {
            return new String[0];
        }
    }
    
     /**
      * Answers "ko" when no session is open.
      */
     public static String execPsqlScript(String script) {
        if(EvdeVan.current_session==null) {
            return "ko";
        }
        return execPsqlScript(EvdeVan.current_session.temp_dir, script, ConnectionPool.database);
    }

    public static String execPsqlScript(String dir, String script) {
        return execPsqlScript(dir, script, ConnectionPool.database);
    }
    
    /**
     * -w forbids a password prompt, -v chemin hands dir to the script as a psql variable, and dir
     * is prefixed to the script name, so it needs a trailing separator: dir /tmp/s/ and script
     * a.sql give ... -v chemin=/tmp/s/ -f /tmp/s/a.sql. On Windows psql comes quoted from the
     * configured folder, elsewhere from the PATH. Output and error text are logged under
     * scripts/logs before the output is returned.
     */
    public static String execPsqlScript(String dir, String script, String database) {

        
        if(dir==null || script==null) {
            return "ko";
        }

        String psql_path;

        if (OSInfo.getOs() == OSInfo.OS.WINDOWS) {
            psql_path = "\"" + Config.instance.psql_path + "\\" + "psql\" ";
        } else {
            psql_path = "psql ";
        }
        StringBuilder err = new StringBuilder();

        String res = Shell.exec(psql_path + (database != null ? "-d " + database : "")
                + " -U " + ConnectionPool.user + " -w -h localhost -v chemin="+dir+" -f " + dir + script, dir, err);

        writeScriptLog(script, res, err.toString());

        return res;
    }
    
     /**
      * True only when a copy was made; equal content leaves dst untouched.
      */
     public static boolean compareAndCopyBinaryFile(String src, String dst) {
        if(isEqualsBinaryFile(src, dst)) {
            return false;
        } else {
            copyFile(src,dst);
            return true;
        }
    }
    
      public static boolean isEqualsBinaryFile(String src, String dst) {
        return isEqualsBinaryFile( src, dst, 0);
    }
    
    public static boolean isEqualsBinaryFile(String src, String dst, int ignore ) {
        File src_file = new File(src);
        File dst_file = new File(dst);
        if (dst_file.isDirectory() && src.indexOf("*") >= 0) {
            String ext = src.substring(src.lastIndexOf(".")).toLowerCase();
            File[] files = new File(src_file.getParent()).listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return name.toLowerCase().endsWith(ext);
                }
            });
            for (File f : files) {
                File d = new File(dst, f.getName());
                // ignore is passed by value, so each file gets the full skip count.
                if (isEqualsBinaryFile(f.getAbsolutePath(), d.getAbsolutePath(), ignore)==false) {
                    return false;
                }
            }
            return true;
        } else {
           
            if (src_file.exists() && dst_file.exists()) {
                // Equal lengths make both streams end on the same read, so testing byte1 alone
                // ends the loop.
                if (src_file.length() == dst_file.length()) {
                    try (InputStream in1 = new BufferedInputStream(new FileInputStream(src_file));
                        InputStream in2 = new BufferedInputStream(new FileInputStream(dst_file))) {
                        int byte1;
                        int byte2;
                        do {
                            
                            byte1 = in1.read();
                            byte2 = in2.read();
                            // With ignore 2, the first two reads skip this check and bring ignore
                            // to 0, so comparison starts at the third byte.
                            if (ignore==0 && byte1 != byte2) {
                                return false;
                            }
                            // the first "ignore" bytes are not compared
                            if(ignore>0) {
                                ignore--;
                            }
                            
                        } while (byte1 >= 0);
                        return true;
                    } catch (Exception e) {
                        return false;
                    }
                }
            } else {
                return false;
            }
            
        }
        return false;
    }

    static void clearDir(String dir) {
        clearDir(new File(dir));
    }

    /**
     * Empties the folder but keeps it; a missing folder is a no-op.
     */
    static void clearDir(File file) {
        if (!file.exists()) {
            return;
        }
        deleteDir(file, false);
    }

    /**
     * Depth first: children are always deleted before their parent, since only an empty folder can
     * go; clear decides whether file itself is deleted. A failed delete is logged and the walk
     * goes on.
     */
    static void deleteDir(File file, boolean clear) {
        File[] contents = file.listFiles();
        if (contents != null) {
            for (File f : contents) {
                deleteDir(f, true);
            }
        }
        try {
            if (clear) {
                Files.deleteIfExists(file.toPath());
            }

        } catch (IOException ex) {
            logger.log(Level.SEVERE, null, ex);
        }
    }
    
     /**
      * Removes each subfolder with its contents but keeps the plain files at the top level.
      */
     public static void deleteOnlyDirIn(String name) {
        File temp = new File(name);
        File[] dirs = temp.listFiles();
        for (File dir : dirs) {
            if (dir.isDirectory()) {
                deleteDir(dir, true);
            }
        }
    }

    public static void copyFolder(String sourceFolder, String destinationFolder) {
        try {
            copyFolder(new File(sourceFolder), new File(destinationFolder));
        } catch (IOException ex) {
            logger.log(Level.SEVERE, null, ex);
        }
    }
    
     /**
      * Missing folders are created and each file overwrites its namesake; destination files
      * without a source counterpart stay.
      */
     public static void copyFolder(File sourceFolder, File destinationFolder) throws IOException {
        if (sourceFolder.isDirectory()) {
            if (!destinationFolder.exists()) {
                destinationFolder.mkdirs();

                System.out.println("Directory created :: " + destinationFolder);
            }

            String files[] = sourceFolder.list();

            for (String file : files) {
                File srcFile = new File(sourceFolder, file);
                File destFile = new File(destinationFolder, file);

                copyFolder(srcFile, destFile);
            }
        } else {
            Files.copy(sourceFolder.toPath(), destinationFolder.toPath(), StandardCopyOption.REPLACE_EXISTING);

            System.out.println("File copied :: " + destinationFolder);
        }
    }

    /**
     * Returns the latest time among extracted files in epoch milliseconds, e.g. 5000 for files
     * stamped 1000 and 5000, or -1 when none had a known time; folder entries skip the time
     * update. The first failure stops extraction, is logged, and the value so far is returned with
     * written files kept.
     */
    public static long unzip(File zipFile, File targetDirectory) {
        long last_modified = -1;
        ZipInputStream zis = null;
        try {
            zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)));

            ZipEntry ze;
            int count;
            byte[] buffer = new byte[8192];
            while ((ze = zis.getNextEntry()) != null) {
                File file = new File(targetDirectory, ze.getName());
                // A name such as ../x resolves outside the target and aborts the whole extraction.
                if (!isInside(targetDirectory.getPath(), file.getPath())) {
                    throw new IOException("Entry outside the target directory: " + ze.getName());
                }
                // Folder entries need their own path, file entries their parent.
                File dir = ze.isDirectory() ? file : file.getParentFile();
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    throw new FileNotFoundException("Failed to ensure directory: " +
                            dir.getAbsolutePath());
                }
                if (ze.isDirectory()) {
                    continue;
                }
                FileOutputStream fout = new FileOutputStream(file);
                try {
                    while ((count = zis.read(buffer)) != -1) {
                        fout.write(buffer, 0, count);
                    }
                } finally {
                    fout.close();
                }
                // if time is unknown, the file keeps the time the extraction occured
                long time = ze.getTime();
                if (time > 0) {
                    file.setLastModified(time);
                }
                if(time>last_modified) {
                    last_modified = time;
                }
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, null, ex);
        }
        try {
            if (zis != null) {
                zis.close();
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, null, ex);
        }
        return last_modified;
    }
    
     /**
      * -1 for a missing file or a failed lookup, the same value unzip returns when no time is
      * known.
      */
     public static long getLastModified(String name) {
        try {
            File file = new File(name);
            if (!file.exists()) {
                return -1;
            }
            return file.lastModified();
        } catch (Exception e) {
            return -1;
        }
    }
    
     public static void zip(File srcDir, File zipFile) {
        zip(srcDir,zipFile,false);
     }
    
     /**
      * An existing archive is replaced and a partial one is deleted on failure. Entry names are
      * relative to srcDir: a.txt and sub/b.txt under it become a.txt and sub/b.txt, and file_only
      * keeps only a.txt.
      */
     public static void zip(File srcDir, File zipFile, boolean file_only) {
        try {
            
            if(zipFile.exists()) {
                zipFile.delete();
            }
            try (FileOutputStream fos = new FileOutputStream(zipFile); ZipOutputStream zos = new ZipOutputStream(fos)) {
                addDirToZipArchive(zos, srcDir, null, file_only);
            }

        } catch (Exception ioe) {
            logger.log(Level.SEVERE, "Error creating zip file", ioe);
            zipFile.delete();
        }

    }
    
    /**
     * Only files become entries, so empty folders are lost; each keeps its modification time,
     * which unzip restores. parentDirectoryName is null at the top.
     */
    public static void addDirToZipArchive(ZipOutputStream zos, File fileToZip, String parentDirectoryName,boolean file_only) throws Exception {
        if (fileToZip == null || !fileToZip.exists()) {
            return;
        }

        for (File file : fileToZip.listFiles()) {
            String zipEntryName = file.getName();
            if (parentDirectoryName!=null && !parentDirectoryName.isEmpty()) {
                zipEntryName = parentDirectoryName + "/" + zipEntryName;
            }

            if (file.isDirectory()) {
                if(!file_only) {
                    addDirToZipArchive(zos, file, zipEntryName,file_only);
                }
            } else {
                byte[] buffer = new byte[1024];
                try (FileInputStream fis = new FileInputStream(file)) {
                    ZipEntry zi = new ZipEntry(zipEntryName);
                    zi.setTime(file.lastModified());
                    zos.putNextEntry(zi);
                    int length;
                    while ((length = fis.read(buffer)) > 0) {
                        zos.write(buffer, 0, length);
                    }
                    zos.closeEntry();
                }
            }
        }
    }
    
    /**
     * The query is run only for its column metadata, which is 1-based, hence i + 1; errors are
     * swallowed and the columns read so far returned.
     */
    public static List<String> getColumnList(String table) {
        List<String> cols = new ArrayList<String>();
        Query query = new Query("select * from " + table);
        try {
            for (int i = 0; i < query.meta.getColumnCount(); i++) {
                cols.add(query.meta.getColumnName(i + 1));
            }
        } catch (Exception e) {
        }
        query.close();
        return cols;
    }
    
    /**
     * Each element holds the column name then its type name; errors are logged.
     */
    public static List<String[]> getColumnNameAndTypeList(String table) {
        List<String[]> cols = new ArrayList<String[]>();
        Query query = new Query("select * from " + table);
        try {
            for (int i = 0; i < query.meta.getColumnCount(); i++) {
                String[] ss = new String[2];
                ss[0] = query.meta.getColumnName(i + 1);
                ss[1] = query.meta.getColumnTypeName(i + 1);
                cols.add(ss);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, null, ex);
        }
        query.close();
        return cols;
    }
    
    /**
     * Reads information_schema.columns for the table in the schema named by the session client,
     * which must be open since it is read before the try. A not nullable varchar column code of
     * length 10 becomes "code character varying (10) NOT NULL"; an empty size leaves a double
     * space instead of parentheses.
     */
    public static List<String> getColumnListDef(String table) {
        List<String> columns = new ArrayList<String>();
        Query query = new Query("select column_name, data_type, character_maximum_length,is_nullable\n"
                + "from INFORMATION_SCHEMA.COLUMNS \n"
                + "where table_name = '" + table + "'\n"
                + "and table_schema='"+EvdeVan.current_session.client+"' ;");
        try {
            while (query.rs.next()) {
                String col_name = query.getString(1);
                String type = query.getString(2);
                String size = query.getString(3);
                if (!size.isEmpty()) {
                    size = "(" + size + ")";
                }
                // Anything but YES counts as NOT NULL.
                String not_null = query.rs.getString(4).equals("YES") ? "NULL" : "NOT NULL";
                columns.add(col_name + " " + type + " " + size + " " + not_null);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, ex.getMessage());
        }
        query.close();
        return columns;
    }
    
     /**
      * The copy starts with a psql \c line to connect to the pool's database and passes each line
      * through Query.setSchemaClient. Returns false without a session, name or client, or on any
      * read or write error.
      */
     public static boolean copyScriptPsqlToTempForClient(String file_name) {
        if (EvdeVan.current_session == null || file_name == null || file_name.isEmpty() || EvdeVan.current_session.client.isEmpty()) {
            return false;
        }
        try {

            List<String> lines = java.nio.file.Files.readAllLines(new File(EvdeVan.app_dir + "scripts/" + file_name).toPath(), Charset.forName("UTF-8"));
            PrintWriter writer = new PrintWriter(EvdeVan.current_session.temp_dir + file_name, "UTF-8");
            writer.write("\\c " + ConnectionPool.database + "\n");
            for(String line:lines) {
                writer.write(Query.setSchemaClient(line) + "\n");
            }
            writer.close();
            return true;
        } catch (Exception ex) {
            logger.log(Level.SEVERE, null, ex);
            return false;
        }

    }
    
    /**
     * With dst an existing folder: if src has a *, every file in src's folder ending with the
     * extension after the last dot is copied in and the folder returned; else src lands in it
     * under its own name, /a/x.txt into /b giving /b/x.txt. Otherwise dst is the target file and
     * its parent folders are created. On error the intended destination is still returned.
     */
    public static File copyFile(String src, String dst) {
        File file_dst = null;
        try {
            File file_src = new File(src);
            file_dst = new File(dst);
            if (file_dst.isDirectory()) {
                if(src.indexOf("*")>=0) {
                    //copy all files with the same extension
                     String ext = src.substring(src.lastIndexOf(".")).toLowerCase();
                     File []files = new File(file_src.getParent()).listFiles(new FilenameFilter() {
                        @Override
                        public boolean accept(File dir, String name) {
                            return name.toLowerCase().endsWith(ext);
                        }
                    });
                     for(File f: files) {
                         File d = new File(dst, f.getName());
                         Files.copy(f.toPath(), d.toPath(), StandardCopyOption.REPLACE_EXISTING);
                     }
                     return file_dst;
                   
                } else {
                    file_dst = new File(dst + "/" + file_src.getName());
                }
            }
            file_dst.getParentFile().mkdirs();
            Files.copy(file_src.toPath(), file_dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException ex) {
            logger.log(Level.SEVERE, null, ex);
        }
        return file_dst;
    }
    
    /**
     * True for a missing or empty folder and when listing fails, as for a plain file whose
     * listFiles is null; only a folder with an entry gives false.
     */
    static boolean isEmptyDir(String name) {
        try {
            File dir = new File(name);
            if(!dir.exists()) {
                return true;
            }
            return dir.listFiles().length==0;
        } catch(Exception ex) {
            logger.log(Level.SEVERE, null, ex);
            return true;
        }
    }
    /**
     * Null when data is not valid JSON.
     */
    public static JSONObject JSONObject(String data) {
       JSONObject json = null;
       try{
        json = new JSONObject (data);
       } catch (JSONException ex) {
                logger.log(Level.SEVERE, null, ex);
        }
       
       return json;
    }

    
    /**
     * Returns dst's modification time, 0 when dst does not exist. dst is opened before the first
     * read, so a missing resource leaves an empty file.
     */
    public static long writeFileFromResource(String src, String dst) {
        InputStream in = ClassLoader.getSystemClassLoader().getResourceAsStream(src);
        FileOutputStream output = null;
        File file_dst = new File(dst);
        try {
            file_dst.getParentFile().mkdirs();
            output = new FileOutputStream(file_dst);
            int b;
            for (;;) {
                b = in.read();
                if (b == -1) {
                    
                    break;
                }
                output.write(b);
            }

        } catch (Exception ex) {
            logger.log(Level.SEVERE, null, ex);
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (output != null) {
                    output.close();
                }
            } catch (IOException ex) {
                logger.log(Level.SEVERE, null, ex);
            }
        }
       return file_dst.lastModified();
    }
    
     /**
      * Null when the file is missing or its text does not parse as a JSON object.
      */
     public static JSONObject readJSONFile(String name) {
        try {
            if(!new File(name).exists()) {
                return null;
            }
            String data = readTextFile(name);
            return new JSONObject(data);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, null, ex);
        }
        return null;
    }
    
    /**
     * An empty file, a missing one, a null name and a read error all give "".
     */
    public static String readTextFile(String name) {
        if(name==null) {
            return "";
        }
        try {
            File file = new File(name);
            if(!file.exists())  {
                return "";
            }
            
            return new String(Files.readAllBytes(file.toPath()),StandardCharsets.UTF_8);
        } catch (IOException ex) {
            logger.log(Level.SEVERE, null, ex);
        }
        return "";
    }
    /**
     * A missing or unreadable file gives an empty list after logging.
     */
    public static List<String> readAllLines(String name) {
        try {
            return Files.readAllLines(new File(name).toPath(),StandardCharsets.UTF_8);
        } catch (IOException ex) {
            logger.log(Level.SEVERE, null, ex);
        }
        return new ArrayList<>();
    }
    /**
     * Returns true when written. Since a missing file reads as "", writing "" to a missing file
     * with only_if_different returns false and creates nothing.
     */
    public static boolean writeTextFile(String file_name, String text, boolean only_if_different) {
         
        if ( only_if_different ) {
            String before = readTextFile(file_name);
            if ( before.equals(text) ) {
                return false;
            }

        }
        
        try {
            PrintWriter writer = new PrintWriter(file_name, "UTF-8");
            writer.write(text);
            writer.close();

            return true;
        } catch (Exception ex) {
            logger.log(Level.SEVERE, null, ex);
            return false;
        }
    }

    // true if path stays inside dir once . and .. are resolved
    public static boolean isInside(String dir, String path) {
        // Path.startsWith compares whole name elements, so /tmp2 is not inside /tmp, and /t/../x
        // normalizes to /x, outside /t.
        return Paths.get(path).toAbsolutePath().normalize().startsWith(Paths.get(dir).toAbsolutePath().normalize());
    }

    /**
     * True when the port can be bound, released at once; a port in use or out of range gives
     * false.
     */
    public static boolean testPort(int port) {
        ServerSocket test = null;
        try {

            test = new ServerSocket(port);

        } catch (Exception e) {
            return false;
        }
        try {
            test.close();
        } catch (IOException e) {
        }
        return true;
    }
    
    /**
     * Overwrites scripts/logs/<script_name>.log with the timestamp, then an ERROR and a RESULT
     * section, each dropped when empty.
     */
    public static void writeScriptLog(String script_name, String res, String err) {
        File log_dir = new File(EvdeVan.app_dir + "scripts/logs");
        if (!log_dir.exists()) {
            log_dir.mkdirs();
        }

        LocalDateTime time = LocalDateTime.now();
        if (err == null || err.isEmpty()) {
            err = "";
        } else {
            err = "\nERROR:\n" + err;
        }
        if (res == null|| res.isEmpty()) {
            res = "";
        } else {
            res = "\nRESULT:\n" + res;
        }
        
       
        writeTextFile(log_dir.getPath() + "/" + script_name + ".log", time.toString() + err + res,false);
    }
}
