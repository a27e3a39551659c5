package com.weldabex.TtsSetup;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The text replacement rules of the speech editor, kept per language in
 * {@code <configDir>/replace-<lang>.txt}. Each line is one rule as EditSpeechActivity writes it:
 * an optional kind prefix ({@code ^} match case, none ignore case, {@code *} regular expression),
 * then the pattern and the replacement, each in double quotes with inner quotes doubled.
 */
public abstract class CldWrapper {
    private static final List<String[]> rules = new ArrayList<>();

    /** Reads the rules of that language; a missing file gives no rules. */
    public static synchronized void initExtractorNative(String configDir, String lang, int mode, String extra, int flags) {
        rules.clear();
        File file = new File(configDir + "/replace-" + lang + ".txt");
        if (!file.exists())
            return;
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                String[] rule = parseRule(line.trim());
                if (rule != null)
                    rules.add(rule);
            }
        } catch (IOException e) {
            TtsLog.err("Failed to read replacement file: " + file + " " + e);
        }
    }

    /** Rule i as {kindTag, pattern, replacement} (tag "s", "i" or "r"), or null past the last. */
    public static synchronized String[] getReplacementNative(int i) {
        return i >= 0 && i < rules.size() ? rules.get(i).clone() : null;
    }

    /** Applies one rule of that kind (0 match case, 1 ignore case, 2 regular expression) to text. */
    public static String applyReplacementNative(String text, int kind, String pattern, String replacement) {
        if (pattern.isEmpty())
            return text;
        if (kind == 2)
            return Pattern.compile(pattern).matcher(text).replaceAll(replacement);
        int flags = kind == 1 ? Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE : 0;
        return Pattern.compile(Pattern.quote(pattern), flags).matcher(text).replaceAll(Matcher.quoteReplacement(replacement));
    }

    /** The text without markup tags, trimmed. */
    public static String stripTagsTrimNative(String text) {
        return text.replaceAll("<[^>]*>", "").trim();
    }

    private static String[] parseRule(String line) {
        if (line.isEmpty())
            return null;
        String tag = "i";
        int at = 0;
        if (line.charAt(0) == '^' || line.charAt(0) == '*') {
            tag = line.charAt(0) == '^' ? "s" : "r";
            at = 1;
        }
        StringBuilder pattern = new StringBuilder();
        at = readQuoted(line, at, pattern);
        if (at < 0)
            return null;
        while (at < line.length() && line.charAt(at) == ' ')
            at++;
        StringBuilder replacement = new StringBuilder();
        if (readQuoted(line, at, replacement) < 0)
            return null;
        return new String[] {tag, pattern.toString(), replacement.toString()};
    }

    /** Reads a quoted field starting at at into out; returns the index after it, or -1. */
    private static int readQuoted(String line, int at, StringBuilder out) {
        if (at >= line.length() || line.charAt(at) != '"')
            return -1;
        for (int i = at + 1; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c != '"') {
                out.append(c);
            } else if (i + 1 < line.length() && line.charAt(i + 1) == '"') {
                out.append('"');
                i++;
            } else {
                return i + 1;
            }
        }
        return -1;
    }
}
