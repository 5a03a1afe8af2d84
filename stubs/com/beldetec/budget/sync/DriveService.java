// Stand-in for com.beldetec.budget.sync.DriveService, the app's client of the Google Drive server,
// which can't be had here. It keeps the drive of each account in a folder on this machine, under
// the app's files folder (files/drive/<account>): every file and folder is one blob named by its
// id, with a .meta file beside it holding its title, mime type and parent. Listing, reading,
// renaming and deleting work on those files for real.
package com.beldetec.budget.sync;

import android.content.ContentValues;
import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Properties;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class DriveService {

    public interface DriveCallback {
        void onSuccess();

        void onError(Exception exception);
    }

    private static final String FOLDER_MIME = "application/vnd.google-apps.folder";
    private static final String META_SUFFIX = ".meta";

    private DriveCallback callback;
    private File root;

    /**
     * Opens the drive of the account; checkConnection tells the callback whether it can be used.
     */
    public void initDrive(Context context, DriveCallback callback, String accountName) {
        this.callback = callback;
        this.root = accountName == null ? null
                : new File(new File(context.getFilesDir(), "drive"), safeName(accountName));
    }

    /**
     * Reports onSuccess when the account's drive folder exists or can be made, else onError.
     */
    public void checkConnection() {
        if (root == null) {
            fail(new IOException("No account"));
        } else if (!root.isDirectory() && !root.mkdirs()) {
            fail(new IOException("Can not open drive folder " + root));
        } else if (callback != null) {
            callback.onSuccess();
        }
    }

    /**
     * Makes a folder and returns its id, or null when it could not be written.
     */
    public String createFolder(String parentId, String folderName) {
        try {
            return store(parentId, folderName, FOLDER_MIME, new byte[0]);
        } catch (IOException e) {
            fail(e);
            return null;
        }
    }

    /**
     * Makes a file and returns its id, or null when it could not be written.
     */
    public String createFile(String folderId, String name, String mime, byte[] content) {
        try {
            return store(folderId, name, mime, content == null ? new byte[0] : content);
        } catch (IOException e) {
            fail(e);
            return null;
        }
    }

    /**
     * Lists the files in the folder (null: the top level) whose title and mime type equal the given
     * ones (null: any), oldest first. Each entry holds title, drive_id and mime.
     */
    public ArrayList<ContentValues> listFiles(String parentId, String name, String mime) throws IOException {
        ArrayList<ContentValues> result = new ArrayList<>();
        File[] metaFiles = requireRoot().listFiles();
        if (metaFiles == null) {
            throw new IOException("Can not list drive folder " + root);
        }
        ArrayList<Properties> metas = new ArrayList<>();
        for (File metaFile : metaFiles) {
            if (metaFile.getName().endsWith(META_SUFFIX)) {
                Properties meta = readMeta(metaFile);
                meta.setProperty("id", metaFile.getName().substring(0, metaFile.getName().length() - META_SUFFIX.length()));
                metas.add(meta);
            }
        }
        Collections.sort(metas, new Comparator<Properties>() {
            @Override
            public int compare(Properties a, Properties b) {
                int byTime = Long.compare(Long.parseLong(a.getProperty("created", "0")),
                        Long.parseLong(b.getProperty("created", "0")));
                return byTime != 0 ? byTime : a.getProperty("id").compareTo(b.getProperty("id"));
            }
        });
        for (Properties meta : metas) {
            String id = meta.getProperty("id");
            String fileParent = meta.getProperty("parent");
            String fileTitle = meta.getProperty("title");
            String fileMime = meta.getProperty("mime");
            if ((parentId == null ? fileParent == null : parentId.equals(fileParent))
                    && (name == null || name.equals(fileTitle))
                    && (mime == null || mime.equals(fileMime))) {
                result.add(DriveFileValues.create(fileTitle, id, fileMime));
            }
        }
        return result;
    }

    /**
     * Returns the text of the file in UTF-8; a zip file gives the text of its first entry.
     */
    public String readFile(String fileId) throws IOException {
        File blob = blobOf(fileId);
        if (!blob.isFile()) {
            throw new IOException("No file " + fileId);
        }
        byte[] content = readAll(new FileInputStream(blob));
        if (content.length >= 4 && content[0] == 'P' && content[1] == 'K' && content[2] == 3 && content[3] == 4) {
            ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(content));
            try {
                ZipEntry entry = zip.getNextEntry();
                if (entry == null) {
                    throw new IOException("Empty zip file " + fileId);
                }
                return new String(readAll(zip), "UTF-8");
            } finally {
                zip.close();
            }
        }
        return new String(content, "UTF-8");
    }

    /**
     * Gives the file a new title.
     */
    public void updateFile(String fileId, String newTitle) {
        try {
            File metaFile = metaOf(fileId);
            if (!metaFile.isFile()) {
                throw new IOException("No file " + fileId);
            }
            Properties meta = readMeta(metaFile);
            meta.setProperty("title", newTitle);
            writeMeta(metaFile, meta);
        } catch (IOException e) {
            fail(e);
        }
    }

    /**
     * Deletes the file.
     */
    public void deleteFile(String fileId) {
        if (fileId == null) {
            return;
        }
        try {
            File metaFile = metaOf(fileId);
            if (!metaFile.isFile()) {
                return;
            }
            File blob = blobOf(fileId);
            if ((blob.exists() && !blob.delete()) || !metaFile.delete()) {
                throw new IOException("Can not delete " + fileId);
            }
        } catch (IOException e) {
            fail(e);
        }
    }

    private String store(String parentId, String title, String mime, byte[] content) throws IOException {
        requireRoot();
        String id = UUID.randomUUID().toString();
        OutputStream out = new FileOutputStream(blobOf(id));
        try {
            out.write(content);
        } finally {
            out.close();
        }
        Properties meta = new Properties();
        meta.setProperty("created", String.valueOf(System.currentTimeMillis()));
        if (title != null) {
            meta.setProperty("title", title);
        }
        if (mime != null) {
            meta.setProperty("mime", mime);
        }
        if (parentId != null) {
            meta.setProperty("parent", parentId);
        }
        writeMeta(metaOf(id), meta);
        return id;
    }

    private File requireRoot() throws IOException {
        if (root == null || (!root.isDirectory() && !root.mkdirs())) {
            throw new IOException("Drive is not open");
        }
        return root;
    }

    private File blobOf(String id) throws IOException {
        return new File(requireRoot(), safeName(id));
    }

    private File metaOf(String id) throws IOException {
        return new File(requireRoot(), safeName(id) + META_SUFFIX);
    }

    private static Properties readMeta(File metaFile) throws IOException {
        Properties meta = new Properties();
        InputStream in = new FileInputStream(metaFile);
        try {
            meta.load(in);
        } finally {
            in.close();
        }
        return meta;
    }

    private static void writeMeta(File metaFile, Properties meta) throws IOException {
        OutputStream out = new FileOutputStream(metaFile);
        try {
            meta.store(out, null);
        } finally {
            out.close();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int read;
            while ((read = in.read(chunk)) != -1) {
                buffer.write(chunk, 0, read);
            }
            return buffer.toByteArray();
        } finally {
            in.close();
        }
    }

    /**
     * Keeps a name usable as one file name on this machine.
     */
    private static String safeName(String name) {
        return name.replaceAll("[^A-Za-z0-9._@-]", "_");
    }

    private void fail(Exception e) {
        if (callback != null) {
            callback.onError(e);
        }
    }
}
