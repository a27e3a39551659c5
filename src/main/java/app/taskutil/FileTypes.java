/*
 * Lists the file extensions and MIME types the app groups as supported, book, importable,
 * document, ebook and font types. Static initializers build case-insensitive regexes from the
 * supported and document lists. Each regex is an alternation with one group per extension, and
 * each group matches a string ending in a dot and that extension.
 */
package app.taskutil;

import java.util.regex.Pattern;

public abstract class FileTypes {
    /**
     * The pattern built below matches "fb2.zip" as a whole, but the plain "zip" entry also matches
     * such names.
     */
    public static final String[] SUPPORTED_EXTENSIONS = {"avar", "html", "htm", "mhtml", "mht", "txt", "md", "pdf", "azw4", "xml", "rtf", "doc", "docx", "odt", "epub", "fb2", "fb2.zip", "zip", "mobi", "prc", "azw3", "azw", "kf8", "json"};
    public static final String[] BOOK_EXTENSIONS = {"avar", "html", "htm", "mhtml", "mht", "epub", "fb2", "fb2.zip", "mobi", "prc", "azw3", "azw", "kf8"};
    /**
     * Unlike SUPPORTED_EXTENSIONS, this list has "fb2.xml" and lacks "xml", "zip" and "json".
     */
    public static final String[] IMPORTABLE_EXTENSIONS = {"avar", "html", "htm", "mhtml", "mht", "txt", "md", "pdf", "azw4", "rtf", "doc", "docx", "odt", "epub", "fb2", "fb2.zip", "fb2.xml", "mobi", "prc", "azw3", "azw", "kf8"};
    public static final String[] DOCUMENT_EXTENSIONS = {"avar", "html", "htm", "mhtml", "mht", "txt", "md", "pdf", "azw4", "xml", "rtf", "doc", "docx", "odt"};
    public static final String[] EBOOK_EXTENSIONS = {"epub", "fb2", "fb2.zip", "mobi", "prc", "azw3", "azw", "kf8"};
    public static final String[] FONT_EXTENSIONS = {"woff2", "woff", "otf", "ttf"};
    public static final String[] MIME_TYPES = {"text/plain", "text/markdown", "text/html", "text/xml", "message/rfc822", "application/epub+zip", "application/x-mobipocket-ebook", "application/x-mobi8-ebook", "application/vnd.amazon.ebook", "application/x-fictionbook+xml", "application/x-fictionbook", "application/x-zip-compressed-fb2", "application/x-zip-compressed", "application/zip", "application/pdf", "application/msword", "application/vnd.openxmlformats-officedocument.wordprocessingml.document", "application/rtf", "application/vnd.oasis.opendocument.text", "application/vnd.wap.xhtml+xml", "application/xhtml+xml", "application/json"};

    /**
     * Entries line up with MIME_TYPES index by index, 22 each: index 1 pairs "text/markdown" with
     * ".md". Repeats such as ".mobi" appear because two MIME types share one extension, so edits
     * must keep both arrays in step.
     */
    private static final String[] DOT_EXTENSIONS = {".txt", ".md", ".html", ".xml", ".mhtml", ".epub", ".mobi", ".mobi", ".azw", ".fb2", ".fb2", ".fb2.zip", ".zip", ".zip", ".pdf", ".doc", ".docx", ".rtf", ".odt", ".xhtml", ".xhtml", ".json"};
    /**
     * 6 * 3600 * 1000 = 21,600,000 ms is computed in int, which fits, and then widened; the field
     * is not final.
     */
    public static long CACHE_MAX_AGE = 6 * 3600 * 1000; // 6 hours
    public static final Pattern SUPPORTED_EXTENSION_PATTERN;
    static {
        StringBuilder sb = new StringBuilder();
        // For {"avar","html"} this builds "(.*\.avar$)|(.*\.html$)". The dot inside "fb2.zip" is
        // not escaped, so it matches any character there.
        for (String ext : SUPPORTED_EXTENSIONS) {
            if (sb.length() > 0) sb.append('|');
            sb.append("(.*\\." + ext + "$)");
        }
        SUPPORTED_EXTENSION_PATTERN = Pattern.compile(sb.toString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    }
    public static final Pattern DOCUMENT_EXTENSION_PATTERN;
    static {
        // Built the same way, so "notes.TXT" matches but "book.epub" does not.
        StringBuilder sb = new StringBuilder();
        for (String ext : DOCUMENT_EXTENSIONS) {
            if (sb.length() > 0) sb.append('|');
            sb.append("(.*\\." + ext + "$)");
        }
        DOCUMENT_EXTENSION_PATTERN = Pattern.compile(sb.toString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    }
}
