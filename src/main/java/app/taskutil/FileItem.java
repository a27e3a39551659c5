package app.taskutil;

/**
 * A file path together with its directory flag, size and modification time.
 */
public  class FileItem {
    private String path;
    private boolean directory;
    private long size;
    private long lastModified;


    public FileItem(String path, boolean directory, long size, long lastModified) {
        this.path = path;
        this.directory = directory;
        this.size = size;
        this.lastModified = lastModified;
    }

    public String getPath() {
        return this.path;
    }

    public String getFileName() {
        if (path == null) return null;
        // Content URIs carry no usable last path segment, so the name comes from FileEx.
        if (path.startsWith("content://")) {
            FileEx f = new FileEx(path);
            return f.getName();
        } else {
            // Takes the text after the last '/'. "/sdcard/a/b.txt" gives "b.txt", "b.txt" is
            // returned whole, and "/dir/" gives "".
            int ix = path.lastIndexOf('/');
            if (ix < 0) return path;
            return path.substring(ix + 1);
        }
    }

    public boolean isDirectory() {
        return directory;
    }

    public long getSize() {
        return size;
    }

}
