/*
 * A small working subset of the com.android.vcard library (frameworks/opt/vcard), which no
 * registry serves: only the members the project calls, written from its callers and the vCard
 * 2.1 and 3.0 formats.
 */
package com.android.vcard;

import com.android.vcard.exception.VCardException;
import com.android.vcard.exception.VCardVersionException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

/**
 * Reads vCards of one version from a stream into a VCardEntryConstructor. A card of the other
 * version ends the parse with a VCardVersionException; the text read is then kept in the
 * constructor, so that a parser of that version can go on with the same stream.
 */
public abstract class VCardParser {
    private static final List<String> STRUCTURED = Arrays.asList("N", "ADR", "ORG");

    private final String mVersion;

    VCardParser(String version) {
        mVersion = version;
    }

    public void parse(InputStream is, VCardEntryConstructor constructor)
            throws IOException, VCardException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = is.read(buffer)) > 0;) {
            out.write(buffer, 0, n);
        }
        String text = out.toString("iso-8859-1");
        constructor.onStart();
        boolean inCard = false;
        int nested = 0;
        for (String line : unfold(text)) {
            if (line.trim().length() == 0) {
                continue;
            }
            int colon = line.indexOf(':');
            if (colon < 0) {
                throw new VCardException("Not a vCard line: " + line);
            }
            String[] head = line.substring(0, colon).split(";");
            String name = head[0].substring(head[0].lastIndexOf('.') + 1).trim().toUpperCase();
            String value = line.substring(colon + 1);
            boolean card = value.trim().equalsIgnoreCase("VCARD");
            if (!inCard) {
                if (!name.equals("BEGIN") || !card) {
                    throw new VCardException("Expected BEGIN:VCARD, found " + line);
                }
                inCard = true;
                constructor.onEntryStarted();
            } else if (name.equals("BEGIN") && card) {
                nested++; // an embedded card (AGENT) is passed over
            } else if (name.equals("END") && card) {
                if (nested > 0) {
                    nested--;
                } else {
                    inCard = false;
                    constructor.onEntryEnded();
                }
            } else if (nested > 0) {
                continue;
            } else if (name.equals("VERSION")) {
                String version = value.trim();
                if (!version.equals(mVersion)) {
                    throw new VCardVersionException("vCard " + version + ", not " + mVersion);
                }
            } else {
                property(constructor, name, head, value);
            }
        }
        if (inCard) {
            throw new VCardException("No END:VCARD");
        }
        constructor.onEnd();
    }

    /** Joins folded lines (a line beginning with a space or tab continues the last one). */
    private List<String> unfold(String text) {
        List<String> lines = new ArrayList<String>();
        StringBuilder current = null;
        for (String raw : text.split("\r\n|\r|\n")) {
            boolean continued = current != null && (raw.startsWith(" ") || raw.startsWith("\t"));
            boolean softBreak = current != null && current.length() > 0
                    && current.charAt(current.length() - 1) == '='
                    && current.toString().toUpperCase().contains("QUOTED-PRINTABLE");
            if (softBreak) {
                current.setLength(current.length() - 1);
                current.append(raw);
            } else if (continued) {
                current.append(mVersion.equals("3.0") ? raw.substring(1) : raw.trim());
            } else {
                if (current != null) {
                    lines.add(current.toString());
                }
                current = new StringBuilder(raw);
            }
        }
        if (current != null) {
            lines.add(current.toString());
        }
        return lines;
    }

    private static void property(VCardEntryConstructor constructor, String name, String[] head,
            String value) throws VCardException {
        List<String> types = new ArrayList<String>();
        String encoding = null;
        String charset = "UTF-8";
        for (int i = 1; i < head.length; i++) {
            String param = head[i].trim();
            int eq = param.indexOf('=');
            String key = eq < 0 ? "TYPE" : param.substring(0, eq).trim().toUpperCase();
            String paramValue = eq < 0 ? param : param.substring(eq + 1).trim();
            if (eq < 0 && (param.equalsIgnoreCase("QUOTED-PRINTABLE")
                    || param.equalsIgnoreCase("BASE64"))) {
                key = "ENCODING";
            }
            if (key.equals("ENCODING")) {
                encoding = paramValue.toUpperCase();
            } else if (key.equals("CHARSET")) {
                charset = paramValue;
            } else if (key.equals("TYPE")) {
                for (String t : paramValue.replace("\"", "").split(",")) {
                    types.add(t.trim().toUpperCase());
                }
            }
        }
        byte[] bytes = null;
        String decoded;
        try {
            if ("BASE64".equals(encoding) || "B".equals(encoding)) {
                bytes = Base64.getMimeDecoder().decode(value.trim());
                decoded = value.trim();
            } else if ("QUOTED-PRINTABLE".equals(encoding)) {
                decoded = new String(quotedPrintable(value), charset);
            } else {
                decoded = new String(value.getBytes("iso-8859-1"), charset);
            }
        } catch (IllegalArgumentException e) {
            throw new VCardException("Bad " + encoding + " value of " + name);
        } catch (UnsupportedEncodingException e) {
            throw new VCardException("Unknown charset " + charset);
        }
        constructor.onProperty(name, types, split(decoded, STRUCTURED.contains(name)), bytes);
    }

    private static byte[] quotedPrintable(String value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '=' && i + 2 < value.length()) {
                out.write(Integer.parseInt(value.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                out.write(c);
            }
        }
        return out.toByteArray();
    }

    /** The value's fields (split at unescaped semicolons when structured), unescaped. */
    private static List<String> split(String value, boolean structured) {
        List<String> fields = new ArrayList<String>();
        StringBuilder field = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\\' && i + 1 < value.length()) {
                char next = value.charAt(++i);
                field.append(next == 'n' || next == 'N' ? '\n' : next);
            } else if (c == ';' && structured) {
                fields.add(field.toString());
                field.setLength(0);
            } else {
                field.append(c);
            }
        }
        fields.add(field.toString());
        return fields;
    }
}
