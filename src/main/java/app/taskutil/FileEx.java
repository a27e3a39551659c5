/*
 * Wraps a file that can be reached either as a plain java.io.File path or as a Storage Access
 * Framework DocumentFile, and offers one set of operations that picks the route for each object:
 * list, read, write, delete, create, parent and child. Static state built by the class initializer
 * holds two things: the storage volume roots taken from the app's external files dirs, and a
 * sorted list of persisted tree URI permissions paired with their file system paths.
 * findUriForPath uses both to turn a plain path into a content URI when direct file access is not
 * allowed. getSystemFilePath2 goes the other way, opening a descriptor on a document and asking
 * the native helper for the path behind it. An instance may cache a URI, a path and an open
 * descriptor; closeFd releases the descriptor, and finalize also calls it.
 */
package app.taskutil;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.util.Pair;

import androidx.documentfile.provider.DocumentFile;

import com.weldabex.utillib.CldWrapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FileEx {
    /**
     * Set by the File, path and plain-"/" Uri constructors and null for document-backed instances;
     * most methods try rawFile first, then docFile, then fileItem.
     */
    private File rawFile = null;
    private FileItem fileItem = null;
    /**
     * Only assigned by checkVirtualDocument; getContext falls back to the application context
     * while it is null.
     */
    private Context context = null;
    private DocumentFile docFile = null;
    private static int targetSdk = AppContext.getAppContext2().getApplicationInfo().targetSdkVersion;
    /**
     * An empty string means the lookup already ran and found nothing, so getUri does not repeat
     * the permission scan.
     */
    private String cachedUri = null;
    /**
     * Filled by getSystemFilePath2 and getSystemFilePathByCreatingFile2 so that later calls skip
     * the descriptor work.
     */
    private String cachedPath = null;
    /**
     * -1 when no descriptor is held. Descriptors are detached from their ParcelFileDescriptor, so
     * this object owns the raw number until closeFd runs.
     */
    private int fileDescriptor = -1;

    /**
     * Filled by initStorageRoots. fixPath pairs each entry with storagePrefixes by index.
     */
    private static ArrayList<File> storageRoots = new ArrayList<File>();
    private static ArrayList<String> storageNames = new ArrayList<String>();
    private static ArrayList<String> storagePrefixes = new ArrayList<String>();
    /**
     * Rebuilds the three lists by cutting each external files dir at "/Android/data/<package>/".
     * For example, "/storage/emulated/0/Android/data/pkg/files" gives root "/storage/emulated/0",
     * name "primary" and prefix "/primary/", while "/storage/XXXX-XXXX/Android/data/pkg/files"
     * gives name "XXXX-XXXX".
     */
    public static void initStorageRoots() {
        File[] paths = AppContext.getAppContext2().getExternalFilesDirs(null);
        storageRoots.clear();
        storageNames.clear();
        storagePrefixes.clear();
        for (int i = 0; i < paths.length; ++i) {
            // getExternalFilesDirs returns null entries for volumes that are not currently
            // available.
            if (paths[i] == null)
                continue;
            String canPath = paths[i].getAbsolutePath();
            int ind = canPath.indexOf("/Android/data/" + AppContext.getAppContext2().getPackageName() + "/");
            // A negative index means the marker is absent; a placeholder name and prefix are
            // added, but no root.
            if (ind <= 0) {
                storageNames.add("***ERROR***");
                storagePrefixes.add("***ERROR***");
                continue;
            }
            canPath = canPath.substring(0, ind);
            File f = new File(canPath);
            storageRoots.add(f);
            // The first entry returned by getExternalFilesDirs is the primary shared storage
            // volume.
            if (i == 0) // Primary storage
                storageNames.add("primary");
            else
                storageNames.add(f.getName());
            // The prefix is the name wrapped in slashes; fixPath looks for it inside paths such as
            // "/x/primary/Docs".
            storagePrefixes.add("/" + storageNames.get(storageNames.size() - 1) + "/");
        }
    }

    /**
     * Tests whether a canonical file path is in the application storage areas
     * (files dir, external files dirs and external media dirs).
     * @param path A canonical file path (result of the File.getCanonicalPath() method).
     * @return True if the canonical path points to app storage.
     */
    public static boolean isAppStoragePath(String path) {
        if (path == null)
            return false;

        // Matches anything under the internal files dir by plain string prefix.
        if (path.startsWith(AppContext.getAppContext2().getFilesDir().getAbsolutePath()))
            return true;

        File f = null;
        File[] paths = AppContext.getAppContext2().getExternalFilesDirs(null);
        for (int i = 0; paths != null && i < paths.length; ++i) {
            f = paths[i];
            if (f != null) {
                String ps = f.getAbsolutePath();
                // Cutting at "/files" widens the match to the whole app-specific directory, e.g.
                // ".../Android/data/pkg/files" becomes ".../Android/data/pkg", so siblings such as
                // cache also count.
                int ind = ps.lastIndexOf("/files");
                if (ind > 0)
                    ps = ps.substring(0, ind);
                if (path.startsWith(ps))
                    return true;
            }
        }

        File[] mediaPaths = AppContext.getAppContext2().getExternalMediaDirs();
        for (int i = 0; mediaPaths != null && i < mediaPaths.length; ++i) {
            f = mediaPaths[i];
            if (f != null && path.startsWith(f.getAbsolutePath()))
                return true;
        }
        return  false;
    }


    /**
     * Paths under "/storage/" are kept as given; any other path is canonicalized, and if that
     * throws, the file as passed is kept.
     */
    public FileEx(File file) {
        rawFile = file; 
        if (!rawFile.getAbsolutePath().startsWith("/storage/"))
            try {
                rawFile = rawFile.getCanonicalFile();
            }
            catch (Exception e) {}
    }

    public FileEx(DocumentFile docFile) {
        this.docFile = docFile;
    }

    public DocumentFile getDocumentFile() {
        return docFile;
    }

    public File getFile() {
        return rawFile;
    }

    public FileEx(String path) {
        if (path.startsWith("content://")) 
            this.docFile = isTreeUri(Uri.parse(path)) ? DocumentFile.fromTreeUri(getContext(), Uri.parse(path)) : DocumentFile.fromSingleUri(getContext(), Uri.parse(path));
        else {
            if (path.startsWith("file://"))
                path = path.substring("file://".length());
            rawFile = new File(path);
            if (!path.startsWith("/storage/"))
                try {
                    rawFile = rawFile.getCanonicalFile();
                }
                catch (Exception e) {}
        }
    }

    public FileEx(FileItem fi) {
        this(fi.getPath());
    }

    /**
     * A Uri whose text begins with "/" is really a bare path and takes the File route; anything
     * else becomes a DocumentFile.
     */
    public FileEx(Uri uri) {
        if (uri.toString().startsWith("/")) {
            String path = uri.toString();
            rawFile = new File(path);
            if (!path.startsWith("/storage/"))
                try {
                    rawFile = rawFile.getCanonicalFile();
                }
                catch (Exception e) {}
            return;
        }
        this.docFile = isTreeUri(uri) ? DocumentFile.fromTreeUri(getContext(), uri) : DocumentFile.fromSingleUri(getContext(), uri);
    }

    /**
     * getTreeDocumentId throws IllegalArgumentException for a URI without a tree segment, which is
     * the only signal used here.
     */
    public static boolean isTreeUri(Uri uri) {
    	try {
    		DocumentsContract.getTreeDocumentId(uri);
    	} catch (IllegalArgumentException e) {
    		return false;
    	}
    	return true;
    }
    
    /**
     * Exact string match against the roots' absolute paths, so "/storage/emulated/0/" with a
     * trailing slash is not a root.
     */
    public static boolean isStorageRoot(String path) {
	    	for (File f : storageRoots)
	    		if (f.getAbsolutePath().equals(path))
	    			return true;
	    	return false;
    }
    
    private Context getContext() {
    	if (context != null)
    		return context;
    	return AppContext.getAppContext2();
    }
    
    public boolean isInAppStorage() {
        if (rawFile == null)
            return false;
    	return isAppStoragePath(rawFile.getAbsolutePath());
    }
    
    public boolean isVirtualDocument() {
    	return checkVirtualDocument(null);
    }

    /**
     * A non-null ctxt is stored in context for later getContext calls. With a null ctxt and no
     * earlier context the result is false, so isVirtualDocument only works after a context has
     * been supplied.
     */
    public boolean checkVirtualDocument(Context ctxt) {
    	if (ctxt != null)
    		context = ctxt;
    	if (context == null)
    		return false;
    	
		if (docFile == null || !DocumentsContract.isDocumentUri(context, docFile.getUri()))
			return false;
		int flags = 0;
		try {
			// Reads COLUMN_FLAGS from the provider. A missing cursor, an empty cursor or any
			// exception all count as not virtual.
			Cursor cursor = context.getContentResolver().query(
					docFile.getUri(), new String[]{DocumentsContract.Document.COLUMN_FLAGS}, null, null, null);
            if (cursor == null)
                return false;
			if (cursor.moveToFirst())
				flags = cursor.getInt(0);
			try { cursor.close(); } catch (Exception ignore) {}
		}
		catch (Exception e) {
			return false;
		}

		return (flags & DocumentsContract.Document.FLAG_VIRTUAL_DOCUMENT) != 0;
	}

    // Returns the children of this directory accepted by the filter, as FileEx objects.
    public ArrayList listChildren(FileFilter fileFilter) {
        // When a raw directory cannot be listed directly but a persisted tree URI covers it, the
        // listing goes through DocumentFile; otherwise it uses File.listFiles. The filter receives
        // either a file path or a URI string accordingly.
        ArrayList fileList = new ArrayList<FileEx>();
        DocumentFile df = docFile;
        if (rawFile != null) {
            boolean b = canAccessDirectly();
            if (!b) {
                Uri u = getUri();
                // The URI from getUri is treated as a tree root here, so children come back as
                // DocumentFile objects rather than File objects.
                if (u != null)
                    df = DocumentFile.fromTreeUri(getContext(), u);
            }
            if (df == null) {
                // listFiles returns null for unreadable or non-directory files, which yields an
                // empty list.
                File[] files = rawFile.listFiles();
                if (files != null) {
                    for (File file : files) {
                        if (fileFilter == null || fileFilter.accept(file.getAbsolutePath(), file.getName()))
                            fileList.add(new FileEx(file.getAbsolutePath()));
                    }
                }
            }
        }
        if (df != null) {
            DocumentFile[] files = df.listFiles();
            // DocumentFile.listFiles is used here without a null check on its result.
            for (DocumentFile file : files) {
                if (fileFilter == null || fileFilter.accept(file.getUri().toString(), file.getName()))
                    fileList.add(new FileEx(file));
            }
        }
        return fileList;
    }

    // True for a readable directory; a java file directory also needs all-files access or must be
    // in app storage, an Android dir or a storage root.
    public boolean canAccessDirectly() {
        boolean b = isDirectory2() && canRead();
        if (b) {
            if (rawFile != null) {
                // A storage root and its "Android" dir are accepted without all-files access, so
                // they can still be browsed with File.
                b = FileUtil.hasAllFilesAccess() || isInAppStorage()
                        || isAndroidDir(rawFile.getAbsolutePath()) || isStorageRoot(rawFile.getAbsolutePath());
            }
        }
        return b;
    }

    public boolean canRead() {
        if (rawFile != null)
            return rawFile.canRead();
        // Single documents and directories use canRead. Other documents inside a tree are only
        // checked with exists, so a tree child counts as readable whenever it exists.
        if (docFile != null)
            return docFile.getClass().toString().endsWith(".SingleDocumentFile") || isDirectory2() ?
                    docFile.canRead() :
                    docFile.exists();
        return false;
    }

    public boolean canWrite() {
        // Above Android 10 (Q), a raw file counts as writable only inside app storage; elsewhere
        // callers are pushed to the URI route.
        if (rawFile != null)
            return rawFile.canWrite() && (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q  || isInAppStorage());
        if (docFile != null)
            return docFile.canWrite();
        return false;
    }

    public void closeFd() {
        // Guarded so that a second call, including the one from finalize, does not close the same
        // number twice.
        if (fileDescriptor > -1) {
            CldWrapper.closeFdNative(fileDescriptor); // Close the descriptor 
            fileDescriptor = -1; 
        }
    }
    
    public FileEx createDirectory(String path) {
    	// The mkdir result is ignored; success is judged by isDirectory afterwards, so an already
    	// existing directory also yields a FileEx.
    	if (rawFile != null && rawFile.isDirectory()) {
    		String fullPath = rawFile.getAbsolutePath() + "/" + path;
    		File f = new File(fullPath);
    		f.mkdir();
    		if (f.isDirectory()) 
    			return new FileEx(f);
    		return null;
    	}
        // For documents the name is passed to DocumentFile.createDirectory; a null result from the
        // provider gives null here.
        if (docFile != null && isDirectory2()) {
            DocumentFile df = docFile.createDirectory(path);
            if (df != null)
        	    return new FileEx(df);
        }
        return null;
    }

	/**
	 * Sorting ascending by path length means findUriForPath, which stops at the first matching
	 * prefix, tries outer tree paths before deeper ones. For example, "/storage/emulated/0/" is
	 * tried before "/storage/emulated/0/Docs/".
	 */
	static class PairComparator implements Comparator<Object> {
		// Orders the entries of uriPathMap by path length, then by URI length, both ascending.
		public int comparePairs(Pair<Uri, String> o1, Pair<Uri, String> o2) {
			int i = o1.second.length() - o2.second.length();
			if (i == 0)
				i = o1.first.toString().length() - o2.first.toString().length();
			return i;
		}

		@Override
		public int compare(Object o1, Object o2) {
			// The casts assume uriPathMap is the only list sorted with this comparator.
			return comparePairs((Pair<Uri, String>)o1, (Pair<Uri, String>)o2);
		}
	}

	@Override
	public boolean equals(Object o) {
		if (o == null || !(o instanceof FileEx))
			return false;
		FileEx fx = (FileEx) o;
		// A file-backed and a document-backed instance are never equal, even if both refer to the
		// same file.
		if (rawFile != null && fx.rawFile != null)
			return rawFile.equals(fx.rawFile);
		if (docFile != null  && fx.docFile != null)
			return docFile.getUri().equals(fx.docFile.getUri());
		return false;
	}

	public FileEx getChild(String path) {
		// Remove any leading directories from path (we only want the filename)
		int ind = path.lastIndexOf('/');
		// A trailing slash leaves the string unchanged, since ind is then the last index; for
		// example "a/b.txt" becomes "b.txt", but "a/" stays "a/".
		if (ind >= 0 && ind < path.length() - 1)
			path = path.substring(ind + 1);
		if (rawFile != null && rawFile.isDirectory()) {
			String fullPath = rawFile.getAbsolutePath() + "/" + path;
			return new FileEx(fullPath);
		}
		if (docFile != null && isDirectory2()) {
			return new FileEx(docFile.createFile("*/*", path));
		}
		return null;
	}
    
    @Override
    public void finalize() {
    	if (fileDescriptor > -1) closeFd();
    }
    
    public boolean delete() {
    	if (rawFile != null) {
    		// A raw file that cannot be written is deleted through its SAF URI when a persisted
    		// permission covers it; otherwise File.delete is tried anyway.
    		if (!rawFile.canWrite()) {
    			Uri u = getUri();
    			if (u != null)
    				return DocumentFile.fromSingleUri(getContext(), u).delete();
    		}
    		return rawFile.delete();
    	}
        if (docFile != null) {
            // The descriptor held on the document is closed before the document is removed.
            closeFd();
            return docFile.delete();
        }
        return false;
    }

    public Uri getUri() {
    	if (docFile != null)
    		return docFile.getUri();
    	
    	// No DocumentFile: look for a persisted SAF permission that covers this file's path.
    	if (cachedUri == null) {
    		if (rawFile != null)
                cachedUri = (findUriForPath(rawFile.getAbsolutePath(), false) + "").replaceAll("^null$", "");
		}
    	if (cachedUri == null && fileItem != null)
            cachedUri = (findUriForPath(fileItem.getPath(), false) + "").replaceAll("^null$", "");
        if (cachedUri != null && cachedUri.length() > 0)
    	    return Uri.parse(cachedUri);
        return null;
    }

    public InputStream openInputStream2() throws IOException {
        return openInputStreamForType("*/*");
    }
    
    /**
     * Order of attempts: a readable raw file is opened directly, otherwise through a covering SAF
     * URI; directories give null; virtual documents need a typed stream, and all other documents
     * are opened plainly.
     */
    public InputStream openInputStreamForType(String typeFilter) throws IOException {
    	if (rawFile != null) {
    		if (rawFile.canRead())
    			return new FileInputStream(rawFile);
    		Uri u = getUri();
    		if (u != null) 
    			return getContext().getContentResolver().openInputStream(u);
    	}
    	if (docFile == null || isDirectory2())
    		return null;

        if (checkVirtualDocument(getContext())) {
    		if (typeFilter == null)
    			typeFilter = "*/*";
        	// A virtual document has no byte stream of its own, so it must be opened as one of the
        	// types the provider can convert it to.
        	return getInputStreamForVirtualFile2(docFile.getUri(), typeFilter);
        }
    	
    	try {
   			return getContext().getContentResolver().openInputStream(docFile.getUri());
    	} catch (IllegalArgumentException e) {
    		AppLog.error("Exception in FileEx.getInputStream(): ", e);
            e.printStackTrace();
            return  null;
    	}
    }
    
    private InputStream getInputStreamForVirtualFile2(Uri uri, String mimeTypeFilter)
			throws IOException {
		ContentResolver resolver = getContext().getContentResolver();
		
		// Asks the provider which stream types matching the filter it can produce; the first one
		// offered is opened.
		String[] openableMimeTypes = resolver.getStreamTypes(uri, mimeTypeFilter);

		if (openableMimeTypes == null || openableMimeTypes.length < 1) {
			// With no type offered, the filter itself is tried as the type; any failure is logged
			// and yields null.
			try {
				AssetFileDescriptor fd = resolver
						.openTypedAssetFileDescriptor(uri, mimeTypeFilter, null);
				return fd.createInputStream();
			} catch (Exception e) {
				AppLog.error("Exception in getInputStreamForVirtualFile(), mimeTypeFilter: ",
						mimeTypeFilter, ", exception: ", e);
                e.printStackTrace();
                return null;
			}
		} else {
			AssetFileDescriptor fd = resolver.openTypedAssetFileDescriptor(
					uri, openableMimeTypes[0], null);
			return fd.createInputStream();
		}
	}

    // Finds the directory's file system path by creating a temporary file in it
    // and reading the path of its descriptor.
    private String getSystemFilePathByCreatingFile2() {
        DocumentFile df2 = null;
        try {
            // The temporary file is deleted on both the success path and the exception path once
            // its path has been read.
            df2 = docFile.createFile("plain/text", "testCatch22.txt");
        }
        catch (Exception e) {}
        String fullName;
        if (df2 == null)
        	return null;
        try {
	    	ParcelFileDescriptor pd;
        	// A new descriptor is only opened when none is held; the one opened here stays in
        	// fileDescriptor until closeFd.
        	if (fileDescriptor < 0) {
        		ContentResolver cr = getContext().getContentResolver();
        	    pd = cr.openFileDescriptor(df2.getUri(), "w");
    	    	fileDescriptor = pd.detachFd(); 
	    	    pd.close();
        	}
        	fullName = CldWrapper.fdToFileNameNative(fileDescriptor);
        	df2.delete();
    	    if (fullName == null) 
    	    	return null;
            fullName = fixPath(fullName);
            // The parent of the temporary file's path is the directory's own path, and it is
            // cached.
            cachedPath = fullName.substring(0, fullName.lastIndexOf('/'));
            return cachedPath;
        } catch (Exception e) {
        	df2.delete();
        	AppLog.error("Exception in getSystemFilePathByCreatingFile(): " + e);
            e.printStackTrace();
            return null;
        } 
	}

	public static boolean isAndroidDir(String path) {
    	// True only for "<root>/Android" exactly, with no trailing slash.
    	for (File f : storageRoots)
    		if ((f.getAbsolutePath() + "/Android").equals(path))
    			return true;
    	return false;
    }

    public String getPathString() {
        if (rawFile != null)
            return rawFile.getAbsolutePath();
        if (docFile != null)
        	return docFile.getUri().toString();
        if (fileItem != null)
            return fileItem.getPath();
        // With no file, document or item, the default Object text (class name and hash) is
        // returned.
        return super.toString();
    }

    @Override
    public String toString() {
    	return getPathString();
    }

    /**
     * Order: raw path, item path, cached path, then the native lookup on a descriptor opened
     * read-only. The descriptor is kept open for later calls until closeFd.
     */
    public String getSystemFilePath2() {
        if (rawFile != null)
            return rawFile.getAbsolutePath();
        if (fileItem != null)
            return fileItem.getPath();

        if (docFile == null)
            return null;
        if (cachedPath != null)
            return cachedPath;
        if (fileDescriptor < 0) {
            ContentResolver cr = null;
            ParcelFileDescriptor pd;
            try {
                // Virtual documents have no real file behind them, so no descriptor is attempted.
                if (!canRead() || isVirtualDocument())
                    // No point to even try with write permission when there is no read permission.
                    return null;
                cr = getContext().getContentResolver();
                pd = cr.openFileDescriptor(this.docFile.getUri(), "r");
            }
            catch (SecurityException se) {
                return null;
            }
            catch (Exception e) {
                // If it's a virtual URI, try cutting the URI at the last "%2F".
                pd = null;
                if (cr == null)
                    return null;
                String uris = this.docFile.getUri().toString();
                // Cutting the URI at its last encoded slash gives the parent document. For
                // example, ".../document/primary%3ADocs%2Fa.txt" becomes
                // ".../document/primary%3ADocs".
                int indSlash = uris.lastIndexOf("%2F");
                if (indSlash > 0) try {
                    pd = cr.openFileDescriptor(Uri.parse(uris.substring(0, indSlash)), "r");
                }
                catch (Exception ie) {}
                // When even the parent cannot be opened, a directory falls back to the
                // temporary-file method.
                if (pd == null && isDirectory2())
                    return getSystemFilePathByCreatingFile2();
            }
            if (pd == null)
                return null;
            fileDescriptor = pd.detachFd();
            try {
                pd.close();
            }
            catch (IOException e) {
                AppLog.error("Exception in getSystemFilePath(): ", e);
            }
        }

        String fullName = CldWrapper.fdToFileNameNative(fileDescriptor);
        if (fullName == null)
            return null;
        String fullPath = fullName;
        fullPath = fixPath(fullPath);
        // When the descriptor belongs to the parent (after the cut above), the name is appended,
        // e.g. "/storage/emulated/0/Docs" becomes "/storage/emulated/0/Docs/a.txt".
        if (!fullPath.endsWith("/" + getName()))
            fullPath = fullPath + "/" + getName();
        cachedPath = fullPath;
        return fullPath;
    }

    /**
     * Replaces each character in the set : | \ < > * ? " with an underscore, e.g. "a:b?.txt"
     * becomes "a_b_.txt"; the length is unchanged.
     */
    public static String sanitizeFileName(String name) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < name.length(); ++i) {
            char ch = name.charAt(i);
            if (":|\\<>*?\"".indexOf(ch) >= 0)
                sb.append('_');
            else
                sb.append(ch);
        }
        return sb.toString();
    }

    public String getName() {
        if (rawFile != null)
            return rawFile.getName();

        if (docFile != null) {
            String name = docFile.getName();
            if (name == null) {
                // The fallback name is read from the decoded URI. For example,
                // ".../tree/primary%3ADocs/" decodes to ".../tree/primary:Docs", and the text
                // after the last ":" or "/" gives "Docs".
                name = Uri.decode(docFile.getUri().toString());
                if (name.endsWith("/"))
                    name = name.substring(0, name.length() - 1);
                // Remove anything before a ":" or "/".
                int ind1 = name.lastIndexOf('/');
                int ind2 = name.lastIndexOf(':');
                if (ind2 > ind1)
                    ind1 = ind2;
                if (ind1 >= 0)
                    name = name.substring(ind1 + 1);
            }
            return sanitizeFileName(name);
        }

        if (fileItem != null)
            return fileItem.getFileName();

        return "";
    }

    public OutputStream openOutputStream2() throws FileNotFoundException {
        if (rawFile != null)
            try {
                // FileOutputStream truncates an existing file; a failure to open is logged and
                // returns null instead of throwing.
                return new FileOutputStream(rawFile);
            } catch (FileNotFoundException e) {
                AppLog.error("Exception in getOutputStream(): ", e);
    	        e.printStackTrace();
                return null;
            }

        if (docFile != null) {
            // A document that no longer exists is recreated under its parent by name, and the new
            // document replaces docFile. A plain-path parent gives no document, so docFile stays.
            if (!docFile.exists()) {
                FileEx fx = getParent2();
                if (fx != null) {
                	FileEx fx2 = fx.getChild(getName());
                	if (fx2 != null && fx2.docFile != null)
                		docFile = fx2.docFile;
                }
            }
            // openOutputStream uses the provider's default mode for the document.
            return getContext().getContentResolver().openOutputStream(docFile.getUri());
        }
        return null;
    }

    /**
     * Three passes, each returning the first hit. First, each persisted permission whose resolved
     * path equals the path or contains it, walking down by DocumentFile names. Second, the sorted
     * tree map, matched case-insensitively and walked by child titles. Third, single-document
     * permissions with an exact path match. mustBeWritable skips entries that cannot be written.
     */
    public static Uri findUriForPath(String path, boolean mustBeWritable) {
        Context context = AppContext.getAppContext2();
        ContentResolver contentResolver = context.getContentResolver();
        path = fixPath(path);
        List<UriPermission> uriPermissions = contentResolver.getPersistedUriPermissions();
        for (UriPermission p : uriPermissions) {
            FileEx fx = new FileEx(p.getUri());
            if (mustBeWritable && !fx.canWrite())
                continue;
            String cfp = fx.getSystemFilePath2();
            // Each probe opens a descriptor, so it is closed right after the path is read.
            fx.closeFd();
            if (cfp == null)
                continue;
            if (cfp.equals(path))
                return p.getUri();
            if (path.startsWith(cfp)) {
                // The +1 skips the separator. For example, cfp "/storage/emulated/0/Docs" and path
                // "/storage/emulated/0/Docs/a/b.txt" give "a/b.txt".
                String childPath = path.substring(cfp.length() + 1);
                DocumentFile df = findDocFileByPath(fx.getDocumentFile(), childPath.split("/"));
                if (df != null) {
                    return df.getUri();
                }
            }
        }
        // Stored map paths end in "/", so the path gets one too; a URI for the tree root itself
        // then matches by equality.
        String lPath = path.toLowerCase() + "/";
        Uri targetUri = null;
        for (int i = 0; i < uriPathMap.size(); ++i) {
            String mapPath = (uriPathMap.get(i).second).toLowerCase();
            targetUri = uriPathMap.get(i).first;
            if (!mustBeWritable || new FileEx(targetUri).canWrite()) {
                if (lPath.equals(mapPath))
                    return uriPathMap.get(i).first;
                if (lPath.startsWith(mapPath)) {
                    // Child names come from the original-case path, so the title lookups below are
                    // case-sensitive, while the prefix match above is not.
                    String[] lChildNames = path.substring(mapPath.length()).split("/");
                    for (int j = 0; j < lChildNames.length; ++j) {
                        String lName = lChildNames[j];
                        // Empty segments from doubled or trailing slashes are skipped. A
                        // single-document URI cannot be walked, so it stays as the result.
                        if (lName.length() <= 0 || !isTreeUri(targetUri))
                            continue;
                        targetUri = findChildUriByTitle(contentResolver, targetUri, lName);
                        if (targetUri == null)
                            break;
                    }
                    // Only the first prefix match is tried, so a missing child leaves targetUri
                    // null instead of trying a deeper tree.
                    break;
                }
            }
            // Clears the candidate for entries that did not match, so a non-matching last entry
            // does not leak out as the result.
            targetUri = null;
        }
        if (targetUri == null && path.startsWith("/")) {
            // Single-document permissions whose file path matches exactly.
            for (UriPermission p : uriPermissions) {
                if (isTreeUri(p.getUri()))
                    continue;
                FileEx fx = new FileEx(p.getUri());
                String cfp = fx.getSystemFilePath2();
                fx.closeFd();
                if (cfp == null || !cfp.equals(path))
                    continue;
                if (!mustBeWritable || new FileEx(p.getUri()).canWrite())
                    return p.getUri();
            }
        }
        return targetUri;
    }

    /**
     * Walks one name per level and returns the document found for the last name; an empty names
     * array gives null.
     */
    private static DocumentFile findDocFileByPath(DocumentFile df, String[] names) {
        int i;
        for (i = 0; i < names.length; ++i) {
            if (!df.isDirectory())
                return null;
            df = df.findFile(names[i]);
            if (df == null)
                return null;
            if (i == names.length - 1)
                return df;
        }
        return null;
    }

    public FileEx getParent2() {
        if (rawFile != null) {
            File pf = rawFile.getParentFile();
            // A readable parent is returned as a plain file; otherwise a covering SAF URI is
            // preferred if it is readable, and the plain parent is still the last resort.
            if (pf != null && pf.canRead())
                return new FileEx(pf);
            Uri u = pf != null ? new FileEx(pf).getUri() : null;
            if (u != null) {
                FileEx fx = new FileEx(u);
                if (fx.canRead())
                    return fx;
            }
            if (pf != null)
                return new FileEx(pf);
            return null;
        }

        if (docFile != null) {
            // DocumentFile only knows its parent for documents reached from a tree; single
            // documents fall through to the path lookup below.
            if (docFile.getParentFile() != null)
                return new FileEx(docFile.getParentFile());

            String pp = getSystemFilePath2();
            if (pp == null)
                return null;
            pp = new File(pp).getParent();
            Uri u = findUriForPath(pp, false);
            if (u == null)
                return new FileEx(pp);
            return new FileEx(u);
        }

        if (fileItem != null) {
            String sp = new File(fileItem.getPath()).getParent();
            if (sp != null) {
                if (new File(sp).isDirectory())
                    return new FileEx(sp);
                return new FileEx(new FileItem(sp, true, fileItem.getSize(), 0L));
            }
        }

        return null;
    }

    // Tree URIs with persisted permissions and their file system paths, sorted by PairComparator.
    private static final ArrayList<Pair<Uri, String>> uriPathMap = new ArrayList<>();

    static {
	    // Storage roots must be filled first because getPathFromUri runs paths through fixPath,
	    // which uses them.
	    initStorageRoots();
    	ContentResolver cr = AppContext.getAppContext2().getContentResolver();
    	updateUriToPath2(cr);
    }

	private static Uri findChildUriByTitle(ContentResolver contentResolver, Uri u, String title) {
		String docId = null;
		Uri childUri;
		// A URI that also names a document inside the tree is searched from that document rather
		// than from the tree root.
		docId = DocumentsContract.getTreeDocumentId(u);
		if (DocumentsContract.isDocumentUri(AppContext.getAppContext2(), u)) {
			docId = DocumentsContract.getDocumentId(u);
		}
		childUri = DocumentsContract.buildChildDocumentsUriUsingTree(u, docId);
		Cursor c = null;
		// Query the child content provider for the folder we want
		try {
			c = contentResolver.query(childUri, new String[] {
					Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
					Document.COLUMN_MIME_TYPE }, null, null, null);
			// Iterate children, looking for the right name
			while (c != null && c.moveToNext()) {
				final String name = c.getString(1);
				// Exact, case-sensitive comparison with the display name; the first child that
				// matches wins.
				if (title.equals(name)) {
					final String id = c.getString(0);
					final String mimeType = c.getString(2);

					if (Document.MIME_TYPE_DIR.equals(mimeType)) {
						// A directory is returned as a fresh tree URI on its own id, so isTreeUri
						// accepts it when the next path segment is looked up.
						return DocumentsContract.buildTreeDocumentUri(u.getAuthority(), id);
					} else {
						return DocumentsContract.buildDocumentUriUsingTree(u, id);
					}
				}
			}
		} catch (Exception e) {
			AppLog.debug("Failed query in FileEx.findChildUriByTitle(): " + e);
		} finally {
			if (c != null) {
				try {
					c.close();
				} catch (RuntimeException e) {
					throw e;
				} catch (Exception e) {
				}
			}
		}
		return null;
	}

    /**
     * Opens the tree's top document read-only, asks the native helper for the path behind the
     * descriptor, then closes the descriptor. If that fails with IllegalArgumentException, the
     * temporary-file method is tried.
     */
    private static String getPathFromUri(ContentResolver cr, Uri u) {    	
    	int descriptor = -1;
    	String fullName;
    	ParcelFileDescriptor pd;
    	String tp;
		try {
			tp = DocumentsContract.getTreeDocumentId(u);

	        if (DocumentsContract.isDocumentUri(AppContext.getAppContext2(), u)) {
	            tp = DocumentsContract.getDocumentId(u);
	        }

	        Uri docUri = DocumentsContract.buildDocumentUriUsingTree(u, tp);
	        if (docUri != null) {
	            pd = cr.openFileDescriptor(docUri, "r");
	            descriptor = pd.detachFd(); 
	            pd.close();
	            fullName = CldWrapper.fdToFileNameNative(descriptor);
	            CldWrapper.closeFdNative(descriptor);
	            if (fullName != null) 
	                return fixPath(fullName);
	        }
		} catch (Exception e) {
			if (e instanceof IllegalArgumentException) {
	            FileEx fx = new FileEx(u);
	            fullName = fx.getSystemFilePathByCreatingFile2();
	            fx.closeFd();
	            if (fullName != null)
	                return fixPath(fullName);
			}
            // Any failure not resolved above releases the persisted permission, so a tree whose
            // path cannot be found disappears from later permission lists.
            try {
                cr.releasePersistableUriPermission(u, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (Exception ignore) { }
		}
		return null;
    }


	private static void updateUriToPath2(ContentResolver cr) {
		// All reads and writes of the map inside this method happen under its lock.
		synchronized (uriPathMap) {
			List<android.content.UriPermission> perms;
            try {
    			perms = cr.getPersistedUriPermissions();
            } catch (SecurityException e) {
            	AppLog.error("Exception in updateUriToPath(): ", e);
            	e.printStackTrace();
            	return;
            }

            // With existing data, only the difference is applied, so paths already known are not
            // resolved again through new descriptors.
            if (uriPathMap.size() != 0) {
                // We already have data in the list, so we only update it with what
                // was added and removed.
                for (int i = 0; i < uriPathMap.size(); ++i) {
                    Pair<Uri, String> pair = uriPathMap.get(i);
                    boolean ok = false;
                    for (android.content.UriPermission perm : perms) {
                        if (pair.first.equals(perm.getUri())) {
                            ok = true;
                            break;
                        }
                    }
                    if (!ok) {
                        // Permission no longer held
                        uriPathMap.remove(i);
                        // Stepping back keeps the index pointing at the element that slid into the
                        // removed slot.
                        --i;
                    }
                }
                for (android.content.UriPermission perm : perms) {
                	// Find new perms, add if tree pms
                    if (isTreeUri(perm.getUri())) {
                        boolean ok = false;
                        for (Pair<Uri, String> pair : uriPathMap) {
                            if (pair.first.equals(perm.getUri())) {
                                ok = true;
                                break;
                            }
                        }
                        if (!ok) {
                            String path = getPathFromUri(cr, perm.getUri());
                            if (path != null)
                                uriPathMap.add(new Pair<>(perm.getUri(), path + "/"));
                        }
                    }
                }
                // Resorting keeps the shortest-path-first order that findUriForPath relies on.
                Collections.sort(uriPathMap, (new PairComparator()));
                return;
            }

			for (android.content.UriPermission perm : perms) {
				if (isTreeUri(perm.getUri())) {
					String path = getPathFromUri(cr, perm.getUri());
					if (path != null)
						uriPathMap.add(new Pair<>(perm.getUri(), path + "/"));
				}
			}

			Collections.sort(uriPathMap, (new PairComparator()));
		}
	}
	
	// Canonicalizes the path, maps "/mnt/user/<n>/" to "/storage/" and replaces a storage
	// name prefix near the start of the path with the matching storage root.
	private static String fixPath(String path) {
	    try {
	    	File f = new File(path);
	    	// Canonicalization resolves "..", "." and symbolic links; if it throws, the path is
	    	// returned as given.
	    	path = f.getCanonicalPath();

            // Path with a trailing slash, used to match the storage prefixes.
            String p = path;
            if (!path.endsWith("/"))
                p += "/";

	    	// For example, "/mnt/user/0/emulated/0/Docs" becomes "/storage/emulated/0/Docs".
	    	if (path.startsWith("/mnt/user/"))
	    		path = path.replaceFirst("^/mnt/user/\\d+/", "/storage/");

	    	for (int i = 0; i < storageRoots.size(); ++i) {
	    		// A path already under a root stops the whole search, not only the check for this
	    		// root.
	    		if (path.startsWith(((File)storageRoots.get(i)).getAbsolutePath()))
	    			break;   // already under a storage root
                int ind = p.indexOf((String) storagePrefixes.get(i));
                if (ind > -1) {
                    // pInd is the slash that follows the storage name. For "/foo/primary/Docs",
                    // the prefix "/primary/" sits at 4, pInd is 12, pSub is "/foo/primary" with 2
                    // slashes, and the result is "/storage/emulated/0/Docs".
                    int pInd = ind + (((String) storagePrefixes.get(i)).length()) - 1;
                    String pSub = path.substring(0, pInd);
                    String can = path.substring(pInd);
                    int ns = 0;
                    for (int j = 0; j < pSub.length(); ++j)
                        if (pSub.charAt(j) == '/')
                            ++ns;
                    // The prefix must start within the first few levels, so a folder named
                    // "primary" deep inside a tree is left alone.
                    if (ns < 4) {
                        // The prefix is near the start of the path: replace it with the storage root.
                        path = storageRoots.get(i) + can;
                        break;
                    }
                }
	    	}
		} catch (Exception e) {
    		AppLog.error("Exception in FileEx.fixPath(): ", e);
    		e.printStackTrace();
		}
		return path;
	}

    public static interface FileFilter
    {
        /**
         * pathname is a file path for File listings and a URI string for document listings;
         * returning false drops the entry.
         */
        boolean accept(String pathname, String name);
    }

    public boolean isDirectory2() {
        if (rawFile != null)
            return rawFile.isDirectory();
        if (docFile != null) {
            try {
                // Any Throwable from the provider is logged and treated as not a directory.
                return docFile.isDirectory();
            }
            catch (Throwable t) {
                AppLog.error("In FileEx.isDirectory(): mDocFile.isDirectory() error: ", t);
                return false;
            }
        }
        if (fileItem != null)
            return fileItem.isDirectory();
        return false;
    }

}
