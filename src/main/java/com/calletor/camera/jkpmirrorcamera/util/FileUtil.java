/*
 * Collects static file-system helpers: reading and writing whole text files, copying and renaming,
 * choosing free file names, and checking folders. writeText and readTextFile both use the platform
 * default charset, and testWritable chains them to prove a folder supports a real write and
 * read-back. findFileAt, getCameraFolder and getBackupFolder read the shared Config settings, so
 * their results follow whatever Config holds at call time. None of the methods keep state of their
 * own between calls.
 */
package com.calletor.camera.jkpmirrorcamera.util;

import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import com.calletor.camera.jkpmirrorcamera.Config;
import com.calletor.camera.jkpmirrorcamera.activity.CameraMode;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

@SuppressWarnings("deprecation")
public class FileUtil {
    /**
     * Joins lines with a single \n and adds no trailing newline, so \r\n and \r endings come back
     * as \n. For example, "a\r\nb\n" yields "a\nb", and an empty stream yields "".
     */
    public static String readAll(InputStream inputStream) throws IOException {
        BufferedReader r = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder total = new StringBuilder();
        String line;
        int count = 0;
        while ((line = r.readLine()) != null) {
            if (count == 0)
                total.append(line);
            else
                total.append("\n" + line);

            count++;
        }
        // Closing the reader also closes the wrapped inputStream.
        r.close();

        return total.toString();
    }

    /**
     * Returns the absolute path of the entry at position index, in the unsorted order listFiles
     * gives, and directories count as entries. Returns null when path is not a readable directory,
     * is empty, or has no entry at that index.
     */
    public static String findFileAt(String path, int index) {
        File[] files = new File(path).listFiles();
        if (files == null || files.length <= 0)
            return null;

        int found_count = 0;
        for (int i = 0; i < files.length; i++) {
            String filename = files[i].getName();
            String ext = filename.substring(filename.lastIndexOf(".") + 1);
            // The extension checks below do not filter; every file is counted.
            if (Config.cameraMode == CameraMode.allImageFormats) {
                if (!ext.equalsIgnoreCase("jpg")) {
                    ext.equalsIgnoreCase("jpeg");
                }
                ext.equalsIgnoreCase("gif");
                ext.equalsIgnoreCase("png");
                ext.equalsIgnoreCase("bmp");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    ext.equalsIgnoreCase("webp");
                }
                if (found_count == index) {
                    return files[i].getAbsolutePath();
                }
            } else if (Config.cameraMode == CameraMode.jpegAndPng) {
                if (!ext.equalsIgnoreCase("jpg")) {
                    ext.equalsIgnoreCase("jpeg");
                }
                ext.equalsIgnoreCase("png");
                if (found_count == index) {
                    return files[i].getAbsolutePath();
                }
            } else {
                if (!ext.equalsIgnoreCase("jpg")) {
                    ext.equalsIgnoreCase("jpeg");
                }
                if (found_count == index) {
                    return files[i].getAbsolutePath();
                }
            }

            // found_count goes up once per entry, so it always equals i when the checks above
            // compare it with index.
            found_count++;
        }

        return null;
    }

    /**
     * Splits the colon-separated SECONDARY_STORAGE variable and keeps each path that is a writable
     * directory, in first-seen order. Paths that differ only in letter case are dropped, so
     * "/mnt/sd:/MNT/SD" gives at most one entry. Returns an empty list when the variable is unset
     * or empty.
     */
    public static ArrayList<String> getSecondaryStorages() {
        ArrayList<String> list = new ArrayList<>();

        String secondary = System.getenv("SECONDARY_STORAGE");
        if (!TextUtils.isEmpty(secondary)) {
            String[] paths = secondary.split(":");
            for (String path : paths) {
                File folder = new File(path);
                if (isWritableDirectory(folder)) {
                    boolean found = false;
                    for (int i = 0; i < list.size(); i++) {
                        if (path.compareToIgnoreCase(list.get(i)) == 0) {
                            found = true;
                            break;
                        }
                    }

                    if (!found) {
                        list.add(path);
                    }
                }
            }
        }

        return list;
    }

    /**
     * Creates or replaces the file. The text is encoded with the platform default charset, the
     * same one readAll uses to decode it.
     */
    public static void writeText(String filename, String text) throws IOException {
        File f = new File(filename);
        FileOutputStream outStream = new FileOutputStream(f);
        outStream.write(text.getBytes());
        outStream.close();
    }

    /**
     * Stricter than isWritableDirectory: the folder must also be readable and not hidden.
     */
    public static boolean isWritableDir(File folder) {
        if (folder == null)
            return false;

        if (!folder.isDirectory() || !folder.canRead() || !folder.canWrite() || folder.isHidden()) {
            return false;
        }

        return true;
    }

    /**
     * Copies in 1024-byte chunks until read reports end of file, and opening dstFile truncates any
     * existing content. A failed read or write prints the trace and returns false, but an
     * exception while opening either file goes to the caller.
     */
    public static boolean copyFile(File srcFile, File dstFile) throws IOException {
        FileInputStream in = new FileInputStream(srcFile);
        FileOutputStream out = new FileOutputStream(dstFile);

        try {
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            in.close();
            out.close();
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            in.close();
            out.close();
            return false;
        }
    }

    /**
     * Writes ten digits to the first unused testABCDEF<i>.txt name (i from 0 to 99), reads the
     * file back and deletes it when the text matches. Returns false on a mismatch or any
     * exception, and removes the file in the exception case.
     */
    public static boolean testWritable(String folder) {
        String temp_file = null;
        for (int i = 0; i < 100; i++) {
            temp_file = folder + "/testABCDEF" + String.valueOf(i) + ".txt";
            if (!new File(temp_file).exists())
                break;
        }

        try {
            String text = "0123456789";
            writeText(temp_file, text);
            String read = readTextFile(temp_file);
            if (text.equals(read)) {
                new File(temp_file).delete();
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            File t = new File(temp_file);
            if (t.exists())
                t.delete();
        }

        return false;
    }

    public static String getCameraFolder() {
        return Config.cameraFolder;
    }

    /**
     * Returns filepath unchanged when nothing exists there. Otherwise it puts -0 through -99
     * before the last extension and returns the first free name, so /x/a.jpg gives /x/a-0.jpg.
     * Returns null when all 100 are taken. An existing filepath needs a '.' for the split.
     */
    public static String uniqueFileName(String filepath) {
        if (!new File(filepath).exists())
            return filepath;

        int suffix_pos = filepath.lastIndexOf(".");
        String prefix = filepath.substring(0, suffix_pos);
        String suffix = filepath.substring(suffix_pos + 1, filepath.length());
        for (int i = 0; i < 100; i++) {
            String temp_path = prefix+ "-" + String.valueOf(i) + "." + suffix;
            if (!new File(temp_path).exists())
                return temp_path;
        }

        return null;
    }
    /**
     * Looser than isWritableDir: it only requires a directory that the process can write to.
     * getSecondaryStorages uses it.
     */
    public static boolean isWritableDirectory(File folder) {
        if (folder == null)
            return false;

        if (!folder.isDirectory() || !folder.canWrite()) {
            return false;
        }

        return true;
    }
    /**
     * Passes on File.renameTo's result. False gives no exception and no reason.
     */
    public static boolean renameFile(File srcFile, File dstFile) {
        return srcFile.renameTo(dstFile);
    }

    public static String getBackupFolder() {
        return Config.backupFolder;
    }

    /**
     * Returns the text after the last '/', so "/sdcard/DCIM/a.jpg" gives "a.jpg". A path with no
     * '/' comes back whole.
     */
    public static String getFileName(String filepath) {
        return filepath.substring(filepath.lastIndexOf("/") + 1, filepath.length());
    }



    public static String getDcimDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString();
    }

    /**
     * Returns everything before the last '/', so "/sdcard/DCIM/a.jpg" gives "/sdcard/DCIM".
     */
    public static String getParentPath(String filepath) {
        return filepath.substring(0, filepath.lastIndexOf("/"));
    }

    public static String getPicturesDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString();
    }

    /**
     * Goes through readAll, so line endings come back as \n and a trailing newline is dropped.
     * Text written by writeText without a newline therefore reads back exactly, which testWritable
     * depends on.
     */
    public static String readTextFile(String filepath) throws IOException{
        File file = new File(filepath);
        FileInputStream in = new FileInputStream(file);

        String text = readAll(in);
        in.close();
        return text;
    }
}
