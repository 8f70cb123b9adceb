package app.fragment;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructStat;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Class for file related operations.
 */
@SuppressWarnings("unused")
public class FileUtils {
    private static final String TAG = "FileUtils";

    public static final long ONE_KB = 1024;

    /**
     * The number of bytes in a megabyte.
     */
    public static final long ONE_MB = ONE_KB * ONE_KB;

    /**
     * The number of bytes in a gigabyte.
     */
    public static final long ONE_GB = ONE_KB * ONE_MB;

    /**
     * The number of bytes in a terabyte.
     */
    public static final long ONE_TB = ONE_KB * ONE_GB;

    /**
     * The number of bytes in a petabyte.
     */
    public static final long ONE_PB = ONE_KB * ONE_TB;

    /**
     * The number of bytes in an exabyte.
     */
    public static final long ONE_EB = ONE_KB * ONE_PB;

    /**
     * The number of bytes in a zettabyte.
     */
    public static final BigInteger ONE_ZB = BigInteger.valueOf(ONE_KB).multiply(BigInteger.valueOf(ONE_EB));

    /**
     * The internal-used buffer size
     */
    public static final int BUFFER_SIZE = 4096;

    public static boolean writeStringToFile(File file, String data) {
        boolean success = true;
        OutputStreamWriter outputStreamWriter = null;
        try {
            File parentDir = file.getParentFile();
            if (!parentDir.isDirectory()) {
                if (!parentDir.mkdirs()) {
                    return false;
                }
            }
            outputStreamWriter = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
            outputStreamWriter.write(data);

        } catch (Throwable e) {
            success = false;
            e.printStackTrace();
        } finally {
            IoUtils.closeQuietly(outputStreamWriter);
        }
        return success;
    }

    public static boolean writeByteArrayToFile(File file, byte[] data) {
        boolean success = true;
        OutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(file);
            outputStream.write(data);

        } catch (Throwable e) {
            success = false;
            e.printStackTrace();
        } finally {
            IoUtils.closeQuietly(outputStream);
        }
        return success;
    }

    /**
     * Appends the content to a file specified by the filePath/fileName. If the
     * specified file does not exist, a new file will be created.
     *
     * @param filePath The root path of specified file.
     * @param fileName The name of specified file.
     * @param data     The StringBuilder that will be appended to the specified file.
     * @return Whether the operation is successful.
     */
    public static boolean appendToFile(String filePath, String fileName, StringBuilder data) {
        boolean success = true;
        RandomAccessFile raFile = null;
        try {
            File dirPath = new File(filePath);
            File textFile = new File(filePath + fileName);

            if (!dirPath.isDirectory()) {
                if (!dirPath.mkdirs()) {
                    return false;
                }
            }

            // createNewFile returns false if another process created the file in between, which
            // makes the append fail in that case.
            if (!textFile.exists() && !textFile.createNewFile()) {
                return false;
            }

            raFile = new RandomAccessFile(textFile, "rw");
            // Seeking to the current length before writing makes the "rw" mode append instead of
            // overwrite from the start.
            raFile.seek(textFile.length());
            raFile.write(data.toString().getBytes("UTF-8"));
            // The file is closed here and again in finally; a second close of a RandomAccessFile
            // has no effect.
            raFile.close();

        } catch (Throwable e) {
            e.printStackTrace();
            success = false;
        } finally {
            try {
                if (raFile != null) {
                    raFile.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return success;
    }

    public static String readFileToString(String filename) {
        return readFileToString(new File(filename));
    }

    public static String readFileToString(File filename) {
        String result = null;
        char[] data = new char[BUFFER_SIZE];
        int readChars;

        // The capacity hint is the file length in bytes, cast to int; it only presizes the
        // builder, which grows past it if the content decodes to more chars.
        StringBuilder sb = new StringBuilder((int) filename.length());
        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(new FileInputStream(filename), "UTF-8"));

            while ((readChars = br.read(data)) != -1) {
                sb.append(data, 0, readChars);
            }
            result = sb.toString();

        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            IoUtils.closeQuietly(br);
        }

        return result;
    }

    public static String readFileToStringWithLimit(File file, int limitSize) {
        StringBuilder sb = new StringBuilder((int) file.length());
        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line);
                // The limit is checked only after a whole line is appended, so the result can
                // exceed limitSize by up to one line; zero or a negative limit reads the whole
                // file. Line terminators are dropped, so lines are joined without separators.
                if (limitSize > 0 && sb.length() > limitSize) {
                    return sb.toString();
                }
            }
            return sb.toString();
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        } finally {
            IoUtils.closeQuietly(br);
        }
    }

    public static byte[] readFileToByteArray(File file) {
        int readCount = 0;
        int fileSize = 0;
        byte[] fileBuffer = null;
        byte[] byteBuffer = null;
        InputStream in = null;
        try {
            // 1.If the file path not exist,return null. (by check the file
            // existence)
            // Return null
            if (!file.exists()) {
                return null;
            }

            // Empty files and files larger than 1 MB yield an empty array.
            fileSize = (int) file.length();
            // The int cast happens before this check, so a file of 2 GB or more can wrap to a
            // negative or small value and still pass or fail here depending on the wrapped number.
            if (fileSize <= 0 || ONE_MB < fileSize) {
                return new byte[0];
            }

            // 4.Define array size by fileSize,and assign temporary var at next
            // step.
            byteBuffer = new byte[fileSize];
            in = new FileInputStream(file);
            // 5.Uses the FileInputStream instance to read from the file. (
            // System call)
            readCount = in.read(byteBuffer);
            // A single read may return fewer bytes than requested; any short read makes the method
            // return null instead of a partial array.
            if (fileSize != readCount) {
                // Return null.
                return null;
            }
            fileBuffer = byteBuffer;
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            IoUtils.closeQuietly(in);
        }
        // Stays null when an exception is thrown after the existence check.
        return fileBuffer;
    }

    /**
     * Check if the path exists.
     */
    public static boolean existsPath(String path) {
        // An empty path.
        if (path == null || path.trim().equals("")) {
            return false;
        }

        return fileExists(new File(path.trim()));
    }

    /**
     * Check if the file exists.
     *
     * @param file The file to check.
     * @return true if the file exists, false otherwise.
     */
    private static boolean fileExists(final File file) {
        return file != null && file.exists();
    }

    /**
     * This function is used to determine whether a file is a directory.
     *
     * @param path [IN]File object of the directory.
     * @return true if the path is a directory; otherwise, return false.
     */
    public static boolean isDirectory(final File path) {
        return path != null && path.isDirectory();
    }

    /**
     * This function deletes the given file if it exists; directories are not deleted.
     *
     * @param file [IN]File object of the file.
     * @return true if the file was deleted or does not exist; otherwise, return false.
     */
    public static boolean deleteFile(final File file) {
        if (file == null) {
            return false;
        }
        if (!fileExists(file)) {
            return true;
        }

        if (!file.isDirectory() && file.delete()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * This function is used to determine whether a file or a directory is exists, and delete it.
     *
     * @param file [IN]File object of the file or directory.
     * @return true if successful otherwise, return false.
     */
    public static boolean deleteFileOrDirectory(final File file) {
        // A path that is neither a directory nor a regular file, including a missing one, returns
        // false.
        if (file.isDirectory()) {
            return deleteDirectory(file);
        } else if (file.isFile()) {
            return deleteFile(file);
        }
        return false;
    }

    /**
     * This function is used to determine whether some files or directories is exists, and delete these.
     *
     * @param file [IN]File object array of these files or directories
     * @return true if successful otherwise, return false
     */
    public static boolean deleteFiles(final File[] file) {
        if (file == null || file.length == 0) {
            return false;
        }

        boolean result = true;
        for (final File f : file) {
            // Every entry is attempted even after a failure; the result is false if any deletion
            // failed.
            result &= deleteFileOrDirectory(f);
        }
        return result;
    }

    /**
     * This function is used to determine whether a directory is exists, and delete it with its contents.
     *
     * @param path [IN]File object of the directory.
     * @return true if successful otherwise, return false
     */
    public static boolean deleteDirectory(final File path) {
        if (path == null) {
            return false;
        }
        if (!fileExists(path)) {
            return true;
        }

        if (!isDirectory(path)) {
            return false;
        }

        final File[] file = path.listFiles();
        if (file == null) {
            return false;
        }
        // Stops at the first entry that cannot be deleted, leaving the rest and the directory in
        // place.
        for (final File f : file) {
            if (f.isFile()) {
                if (!deleteFile(f)) {
                    return false;
                }
            } else if (f.isDirectory()) {
                if (!deleteDirectory(f)) {
                    return false;
                }
            }
        }
        return path.delete();
    }

    public static byte[] readFileBytes(String fileName) throws IOException {
        // new file
        File f = new File(fileName);
        // new inputstream
        InputStream in = new FileInputStream(f);
        // create a buffer at the lenght of the inputstream
        byte[] buf = new byte[in.available()];
        // fill the buffer with inputstream
        in.read(buf);
        // close the stream
        in.close();
        return buf;
    }

    /**
     * Ensure that a directory with the given pathname exists and returns whether it exists afterwards.
     *
     * @param path directory to ensure
     */
    private static boolean ensureDirectoryPath(final String path) {
        return ensureDirectory(new File(path));
    }

    /**
     * Ensure that a directory with the given pathname exists and returns whether it exists afterwards.
     *
     * @param dir directory to ensure
     */
    private static boolean ensureDirectory(final File dir) {
        // A path that exists but is not a directory yields false without trying to create
        // anything.
        return dir != null && (dir.isDirectory() || !dir.exists() && dir.mkdirs());
    }

    /** Makes the directory when it is missing; what it holds stays. */
    public static boolean recreateDirectory(File dir) {
        return ensureDirectory(dir);
    }

    /** Makes the directory when it is missing and returns its path. */
    public static String ensureDirectory(String path) {
        ensureDirectoryPath(path);
        return path;
    }

    public static String readText(File file) {
        return readFileToString(file);
    }

    public static boolean saveBitmapAsPng(Bitmap bitmap, File file) {
        ensureDirectory(file.getParentFile());
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Log.e(TAG, "saveBitmapAsPng: " + e);
            return false;
        } finally {
            IoUtils.closeQuietly(out);
        }
    }

    /** The file behind a file: or media content: Uri, or null when it has none. */
    public static String getPathFromUri(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri,
                    new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
            return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
        } catch (RuntimeException e) {
            Log.e(TAG, "getPathFromUri: " + e);
            return null;
        } finally {
            IoUtils.closeQuietly(cursor);
        }
    }

    public static String readInputStreamToString(InputStream in) {
        byte[] data = new byte[BUFFER_SIZE];
        int cnt = 0;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            while ((cnt = in.read(data)) != -1) {
                // A read of zero bytes writes nothing and the loop keeps reading until end of
                // stream.
                if (cnt > 0) {
                    bos.write(data, 0, cnt);
                }
            }
            data = bos.toByteArray();
            return new String(data, "UTF-8");
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            // Only the byte buffer is closed; the caller's input stream is left open.
            IoUtils.closeQuietly(bos);
        }
        return null;
    }

    /**
     * <p>
     * Copies a file to a new location preserving the file date.
     * </p>
     * <p/>
     * <p>
     * This method copies the contents of the specified source file to the specified destination file. The directory holding the destination file is created if it does not exist. If the destination
     * file exists, then this method will overwrite it.
     * </p>
     *
     * @param sourceFile The file to copy, must not be {@code null}
     * @param destFile   The file to write to, must not be {@code null}
     * @throws NullPointerException if source or destination is {@code null}
     * @throws IOException          if source or destination is invalid
     * @throws IOException          if an IO error occurs during copying
     */
    public static void copyFile(final File sourceFile, final File destFile) throws IOException {
        copyFileWithChecks(sourceFile, destFile, true);
    }

    private static void copyFileWithChecks(final File srcFile, final File destFile, final boolean preserveFileDate) throws IOException {
        if (srcFile == null) {
            throw new NullPointerException("Source must not be null");
        }
        if (destFile == null) {
            throw new NullPointerException("Destination must not be null");
        }
        if (!srcFile.exists()) {
            throw new FileNotFoundException("Source '" + srcFile + "' does not exist");
        }
        if (srcFile.isDirectory()) {
            throw new IOException("Source '" + srcFile + "' exists but is a directory");
        }
        // Comparing canonical paths catches the same file reached through different relative paths
        // or symlinks, which would otherwise be truncated by opening the destination for writing
        // before it is read.
        if (srcFile.getCanonicalPath().equals(destFile.getCanonicalPath())) {
            throw new IOException("Source '" + srcFile + "' and destination '" + destFile + "' are the same");
        }
        final File parentFile = destFile.getParentFile();
        // mkdirs returns false when the directory already exists, so isDirectory is checked
        // afterwards to tell "already there" from "could not be created".
        if (parentFile != null && !parentFile.mkdirs() && !parentFile.isDirectory()) {
            throw new IOException("Destination '" + parentFile + "' directory cannot be created");
        }
        if (destFile.exists() && !destFile.canWrite()) {
            throw new IOException("Destination '" + destFile + "' exists but is read-only");
        }
        copyFileChannels(srcFile, destFile, preserveFileDate);
    }

    private static void copyFileChannels(final File srcFile, final File destFile, final boolean preserveFileDate) throws IOException {
        FileInputStream fis = null;
        FileChannel input = null;
        FileOutputStream fos = null;
        FileChannel output = null;
        final long size;
        try {
            if (destFile.exists() && destFile.isDirectory()) {
                throw new IOException("Destination '" + destFile + "' exists but is a directory");
            }
            fis = new FileInputStream(srcFile);
            fos = new FileOutputStream(destFile);
            input = fis.getChannel();
            output = fos.getChannel();
            size = input.size();
            long pos = 0;
            while (pos < size) {
                final long remain = size - pos;
                // transfer at most 30 MB per call
                pos += output.transferFrom(input, pos, remain > 31457280L ? 31457280L : remain);
            }
        } finally {
            IoUtils.closeQuietly(output);
            IoUtils.closeQuietly(fos);
            IoUtils.closeQuietly(input);
            IoUtils.closeQuietly(fis);
        }

        // size was taken from the channel before copying; a source that changed length during the
        // copy makes this check fail after the destination was already written.
        if (srcFile.length() != size) {
            throw new IOException("Failed to copy full contents from '" + srcFile + "' to '" + destFile + "'");
        }
        if (preserveFileDate) {
            // The return value of setLastModified is ignored, so a failure to preserve the date
            // does not fail the copy.
            destFile.setLastModified(srcFile.lastModified());
        }
    }

    /**
     * Sort the files and directories in the array.
     *
     * @param files The files to be sorted
     * @return The sorted files
     */
    public static File[] sortFilesDirectoriesFirst(File[] files) {
        if (files == null) {
            return null;
        }
        // Arrays.asList is backed by the array, so sorting the list reorders the passed array in
        // place and the same array is returned.
        List<File> fs = Arrays.asList(files);
        Collections.sort(fs, new Comparator<File>() {
            @Override
            public int compare(final File lhsFile, final File rhsFile) {
                return compareFiles(lhsFile, rhsFile);
            }

            public int compareFiles(File lhsFile, File rhsFile) {
                // Directories sort before regular files; two entries of the same kind, or anything
                // that is neither, are ordered by name, case-sensitively.
                if (lhsFile.isDirectory() && rhsFile.isFile()) {
                    return -1;
                } else if (lhsFile.isFile() && rhsFile.isDirectory()) {
                    return 1;
                }
                return lhsFile.getName().compareTo(rhsFile.getName());
            }

        });
        return files;
    }

    public static List<File> listFilesRecursive(File dir) {
        if (dir == null || !dir.isDirectory()) {
            return Collections.emptyList();
        }
        File[] files = dir.listFiles();
        if (files == null) {
            return Collections.emptyList();
        }
        List<File> result = new ArrayList<>();
        for (File f : files) {
            if (f.isFile()) {
                result.add(f);
            } else if (f.isDirectory()) {
                // Only regular files are collected; directories themselves are not added, and
                // unreadable subdirectories contribute nothing.
                result.addAll(listFilesRecursive(f));
            }
        }
        return result;
    }

    /**
     * 读取assets中的数据。
     *
     * @param fileName assets 文件夹下的文件名称
     * @return 文件的内容
     */
    public static String readAssetFileToString(Context context, String fileName) {
        InputStream inputStream = null;
        String result = null;
        try {
            inputStream = context.getAssets().open(fileName);
            result = readInputStreamToString(inputStream);
        } catch (FileNotFoundException e) {
            // a missing asset yields null
        } catch (IOException e) {
            Log.e(TAG, "readAssetsFile", e);
        } finally {
            IoUtils.closeQuietly(inputStream);
        }
        return result;
    }

    /**
     * 将assets里面的文件拷贝到目标文件
     *
     * @return 是否拷贝成功
     */
    public static boolean copyAssetFile(Context context, String assetName, File dstFile) {
        InputStream inputStream = null;
        try {
            inputStream = context.getAssets().open(assetName);
            copyInputStreamToFile(inputStream, dstFile);
            return true;
        } catch (FileNotFoundException e) {
            // a missing asset yields false
        } catch (IOException e) {
            Log.e(TAG, "copyAssetsFile", e);
        } finally {
            IoUtils.closeQuietly(inputStream);
        }
        return false;
    }

    /**
     * 将数据从inputstream拷贝到file。注意inputstream不会自动关闭。目标文件所在的目录会自动创建
     *
     * @param inputStream 输入
     * @param outFile     输出
     * @throws IOException
     */
    public static void copyInputStreamToFile(InputStream inputStream, File outFile)
            throws IOException {

        // A file with no parent path makes getParentFile return null, which is not handled here.
        File parentDir = outFile.getParentFile();
        if (!parentDir.isDirectory()) {
            if (!parentDir.mkdirs()) {
                throw new IOException("can not make dir:" + parentDir);
            }
        }
        BufferedOutputStream outputStream = null;
        try {
            outputStream = new BufferedOutputStream(new FileOutputStream(outFile));
            copyStream(inputStream, outputStream);
        } finally {
            IoUtils.closeQuietly(outputStream);
        }
    }

    /**
     * 将数据从inputStream拷贝到outputStream。不会自动关闭两个流
     *
     * @param inputStream  输入
     * @param outputStream 输出
     * @throws IOException
     */
    public static void copyStream(InputStream inputStream, OutputStream outputStream)
            throws IOException {
        final byte[] buffer = new byte[BUFFER_SIZE];
        int len;
        while ((len = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, len);
        }
    }

    /**
     * Implements the same behaviour as the "touch" utility on Unix. It creates
     * a new file with size 0 (and its parent directories) if it does not exist,
     * then updates the file date and time.
     *
     * @param file the File to touch
     * @return false if an I/O problem occurs or the modification time cannot be set
     */
    public static boolean touch(File file) {
        try {
            if (!file.exists()) {
                // Opening and immediately closing an output stream creates an empty file and any
                // missing parent directories.
                IoUtils.closeQuietly(openOutputStream(file));
            }
            boolean success = file.setLastModified(System.currentTimeMillis());
            if (!success) {
                throw new IOException("Unable to set the last modification time for " + file);
            }
        } catch (IOException e) {
            return false;
        }
        return true;
    }

    /**
     * Opens a {@link FileOutputStream} for the specified file, checking and
     * creating the parent directory if it does not exist.
     * <p/>
     * At the end of the method either the stream will be successfully opened,
     * or an exception will have been thrown.
     * <p/>
     * The parent directory will be created if it does not exist. The file will
     * be created if it does not exist. An exception is thrown if the file
     * object exists but is a directory. An exception is thrown if the file
     * exists but cannot be written to. An exception is thrown if the parent
     * directory cannot be created.
     *
     * @param file the file to open for output, must not be {@code null}
     * @return the new {@link FileOutputStream}
     * @throws IOException if the file object is a directory
     * @throws IOException if the file cannot be written to
     * @throws IOException if a parent directory needs creating but that fails
     */
    public static FileOutputStream openOutputStream(File file) throws IOException {
        return openOutputStreamMode(file, false);
    }

    public static FileOutputStream openOutputStreamMode(File file, boolean append) throws IOException {
        if (file.exists()) {
            if (file.isDirectory()) {
                throw new IOException("File '" + file + "' exists but is a directory");
            }
            if (file.canWrite() == false) {
                throw new IOException("File '" + file + "' cannot be written to");
            }
        } else {
            File parent = file.getParentFile();
            if (parent != null) {
                // mkdirs fails when the directory already exists, so isDirectory decides whether
                // that is an error.
                if (!parent.mkdirs() && !parent.isDirectory()) {
                    throw new IOException("Directory '" + parent + "' could not be created");
                }
            }
        }
        return new FileOutputStream(file, append);
    }


    public static boolean moveFile(File src, File dest, boolean copyWhenRenameFail) {
        if (!src.exists()) {
            return false;
        }
        // 目标文件存在则删除
        if (dest.exists()) {
            // The destination is removed first because renameTo may fail when the target exists;
            // the delete result is not checked.
            dest.delete();
        }
        if (src.renameTo(dest)) {
            return true;
        }
        if (!copyWhenRenameFail) {
            return false;
        }

        try {
            copyFile(src, dest);
            // The source is deleted only after the copy succeeded; on failure the partial
            // destination is deleted instead.
            src.delete();
        } catch (IOException e) {
            e.printStackTrace();
            dest.delete();
            return false;
        }
        return true;
    }

    /**
     * Check if the file starts with a ZIP signature
     * (0x504B0304, 0x504B0506 or 0x504B0708).
     */
    public static boolean hasKnownMagicNumber(File file) {
        RandomAccessFile f = null;
        int magic = 0;

        try {
            f = new RandomAccessFile(file, "r");
            // readInt reads four bytes big-endian, so the first bytes of the file form the value
            // compared below; a file shorter than four bytes leaves magic at 0.
            magic = f.readInt();
        } catch (IOException e) {
        } finally {
            IoUtils.closeQuietly(f);
        }

        // These decimals are the three ZIP signatures listed above: 0x504B0304, 0x504B0506 and
        // 0x504B0708.
        return magic == 1347093252 ||
                magic == 1347093766 ||
                magic == 1347094280;
    }

    @TargetApi(21)
    public static String getFileType(File file) {
        String type = "unknown";
        try {
            // Os.stat follows symbolic links, so the link branch is reached only for whatever stat
            // reports, not for the link itself.
            StructStat stat = Os.stat(file.getPath());
            int mode = stat.st_mode;
            if (OsConstants.S_ISBLK(mode)) {
                type = "block";
            } else if (OsConstants.S_ISCHR(mode)) {
                type = "char";
            } else if (OsConstants.S_ISDIR(mode)) {
                type = "dir";
            } else if (OsConstants.S_ISFIFO(mode)) {
                type = "fifo";
            } else if (OsConstants.S_ISLNK(mode)) {
                type = "link";
            } else if (OsConstants.S_ISREG(mode)) {
                type = "file";
            } else if (OsConstants.S_ISSOCK(mode)) {
                type = "sock";
            }
        } catch (ErrnoException e) {
            type = "unknown";
        }
        return type;
    }
}
