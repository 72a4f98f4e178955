/*
 * Decodes a WBXML byte stream into what the push code needs, the inline text and an element's
 * attributes, using token tables installed through the setters before parse. parse reads the
 * header fields and string table, then loops over tokens. Element tokens go to readElement, which
 * reads attributes through readAttribute and pushes elements with content onto mStack. END tokens
 * pop that stack, and a non-empty stack at end of input fails the parse. Strings come either
 * inline, decoded with the header charset, or from the string table by offset, and results stay in
 * fields that parse sets but never clears.
 */
package com.welrerio.richmessage.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import org.xml.sax.AttributeList;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributeListImpl;

class WBXMLParser {
    private InputStream mInputStream;
    private String[] mTagTable;
    private String[] mAttrStartTable;
    private String[] mAttrNameTable;
    private String[] mAttrValueTable;
    private int mPublicIdentifierId;
    /**
     * Charset number from the header, looked up in sCharSetMap when strings are decoded.
     */
    private int mCharSet;
    /**
     * Raw string table stored one byte per char, so decoding narrows each char back to a byte.
     */
    private char[] mStringTable;
    private String mStringInline;
    private Vector<String> mStack = new Vector<String>();
    /**
     * Attributes of the most recent element that had any; each later one replaces rather than
     * merges.
     */
    private AttributeList mAttributeList;

    /**
     * Maps header charset numbers to Java charset names; 0 maps to "*", which both string readers
     * treat as no declared charset.
     */
    private static HashMap<Integer, String> sCharSetMap;

    public AttributeList getAttributeList() {
        return mAttributeList;
    }

    public String getStringInline() {
        return mStringInline;
    }

    public void setTagTable(String[] tagTable) {
        mTagTable = tagTable;
    }

    public void setAttrStartTable(String[] attrStartTable) {
        mAttrStartTable = attrStartTable;
    }

    public void setAttrNameTable(String[] attrNameTable) {
        mAttrNameTable = attrNameTable;
    }

    public void setAttrValueTable(String[] attrValueTable) {
        mAttrValueTable = attrValueTable;
    }

    static {
        sCharSetMap = new HashMap<Integer, String>();
        sCharSetMap.put(0x00, "*");
        sCharSetMap.put(0x03, "us-ascii");
        sCharSetMap.put(0x04, "iso-8859-1");
        sCharSetMap.put(0x05, "iso-8859-2");
        sCharSetMap.put(0x06, "iso-8859-3");
        sCharSetMap.put(0x07, "iso-8859-4");
        sCharSetMap.put(0x08, "iso-8859-5");
        sCharSetMap.put(0x09, "iso-8859-6");
        sCharSetMap.put(0x0A, "iso-8859-7");
        sCharSetMap.put(0x0B, "iso-8859-8");
        sCharSetMap.put(0x0C, "iso-8859-9");
        sCharSetMap.put(0x11, "shift_JIS");
        sCharSetMap.put(0x6A, "utf-8");
        sCharSetMap.put(0x7EA, "big5");
        sCharSetMap.put(0x3E8, "iso-10646-ucs-2");
        sCharSetMap.put(0x3F7, "utf-16");
    }

    /**
     * Global token codes; any other byte at content level is treated as an element token.
     */
    private class WBXML {
        private static final int SWITCH_PAGE = 0x0;
        private static final int END = 0x1;
        private static final int ENTITY = 0x2;
        private static final int STRING_INLINE = 0x3;
        private static final int OPAQUE = 0xC3;
    }

    void parse(InputStream is) throws SAXException, IOException {
        mInputStream = is;

        // Version byte, discarded.
        readByte();
        // A public id of 0 means the id is given as a string table index, which is read and
        // ignored.
        mPublicIdentifierId = readInt();
        if (mPublicIdentifierId == 0) {
            readInt();
        }
        mCharSet = readInt();
        int stringTableLength = readInt();
        // readInt can overflow into a negative value on long encodings, so a negative length is
        // reported instead of being read as an empty table.
        if (stringTableLength < 0) {
            throw new SAXException("Invalid string table length: " + stringTableLength);
        }
        StringBuilder table = new StringBuilder();
        for (int i = 0; i < stringTableLength; i++) {
            table.append((char) readByte());
        }
        mStringTable = table.toString().toCharArray();

        char[] entity = new char[1];

        int c;
        while (true) {
            c = mInputStream.read();
            if (c == -1) {
                break;
            }

            switch(c) {
                // Only code page 0 is supported; any other page fails the parse.
                case WBXML.SWITCH_PAGE:
                    if (readByte() != 0) {
                        throw new SAXException("Parse failed");
                    }
                    break;
                // END tokens inside attribute lists are consumed by readAttribute, so an END here
                // closes element content; ENDs with nothing open are ignored.
                case WBXML.END:
                    if (mStack.size() > 0) {
                        mStack.setSize(mStack.size() - 1);
                    }
                    break;
                case WBXML.ENTITY:
                    int i = readInt();
                    entity[0] = (char) i;
                    break;
                case WBXML.STRING_INLINE:
                    if (mStringInline == null) {
                        mStringInline = readStringInline();
                    }
                    else {
                        mStringInline += "\n" + readStringInline();
                    }
                    break;
                // Opaque content is consumed so that the next token is read from the right place.
                case WBXML.OPAQUE:
                    handleExtensions(c);
                    break;
                default:
                    readElement(c);
                    break;
            }
        }

        // Content elements still open when input ends fail the parse.
        if (mStack.size() != 0) {
            throw new SAXException("Unclosed elements: " + mStack);
        }
    }

    /**
     * Reads an opaque block, which is a multi-byte length followed by that many bytes, and returns
     * it as hex text; other codes give null.
     */
    private String handleExtensions(int c) throws SAXException, IOException {
        String extension = null;

        switch(c) {
            case WBXML.OPAQUE:
                int length = readInt();
                if (length < 0) {
                    throw new SAXException("Invalid opaque length: " + length);
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                for (int j = 0; j < length; j++) {
                    out.write(readByte());
                }
                byte[] bytes = out.toByteArray();
                extension = HexDump.toHexString(bytes);
                break;
        }

        return extension;
    }

    private AttributeList readAttribute() throws SAXException, IOException {
        AttributeListImpl ll = new AttributeListImpl();
        // The first token must be an attribute start. Each pass of the outer loop builds one
        // attribute and leaves the token that ended its value in value for the next pass, until
        // END.
        int value = readByte();
        while (value != WBXML.END) {
            String tagName;
            String attrName;
            String attrValue;
            int c;

            // Start token t maps to index t - 5 in both tables; 0x04 instead reads the prefix from
            // the string table and leaves the attribute name null.
            tagName = getStringById(mAttrStartTable, value);
            attrName = getAttrNameById(mAttrNameTable, value);
            // A start string containing '=' is split, with the text before it as the name and the
            // text after it seeding the value.
            int index = tagName.indexOf('=');
            StringBuffer sb;
            if (index == -1) {
                sb = new StringBuffer();
            }
            else {
                sb = new StringBuffer(tagName.substring(index + 1));
                tagName = tagName.substring(0, index);
            }

            // value tokens continue until the next attribute start or END
            for (c = readByte(); c > 0x80 || c == WBXML.ENTITY || c == WBXML.STRING_INLINE; c = readByte()) {
                switch (c) {
                    case WBXML.ENTITY:
                        int entity = readInt();
                        // Entity values are cast straight to a char, so values above 0xFFFF lose
                        // their high bits.
                        sb.append((char) entity);
                        break;
                    case WBXML.STRING_INLINE:
                        sb.append(readStringInline());
                        break;
                    case WBXML.OPAQUE:
                        String opaque = handleExtensions(c);
                        sb.append(opaque);
                        break;
                    default:
                        // Value token v maps to index (v & 0x7F) - 5, so 0x86 gives ".edu/".
                        sb.append(getStringById(mAttrValueTable, c));
                        break;
                }
            }
            attrValue = sb.toString();
            // Stored as name = prefix, type = attribute name and value = collected text; WAPPdu
            // reads the type to decide which field gets name + value.
            ll.addAttribute(tagName, attrName, attrValue);
            value = c;
        }
        return ll;
    }

    private String getStringById(String[] table, int id) throws SAXException, IOException {
        String result;
        // The high bit is dropped and the result shifted so 0x05 is index 0. 0x04 and 0x84 become
        // -1, the string-table reference, and 0x00 to 0x03 fall below it and are rejected.
        int value = (id & 0x7F) - 5;

        if (value == -1) {
            result = readStringTable();
        }
        else if (value < -1 || table == null || value >= table.length || table[value] == null) {
            throw new SAXException("id " + id + " not recognized.");
        }
        else {
            result = table[value];
        }
        return result;
    }

    /**
     * Same index rule as getStringById, but a string-table reference yields a null name instead of
     * reading the table, because getStringById has already consumed the offset for the same token.
     */
    private String getAttrNameById(String[] table, int id) throws SAXException, IOException {
        String result;
        int value = (id & 0x7F) - 5;

        if (value == -1) {
            result = null;
        }
        else if (value < -1 || table == null || value >= table.length || table[value] == null) {
            throw new SAXException("id " + id + " not recognized.");
        }
        else {
            result = table[value];
        }
        return result;
    }

    private void readElement(int id) throws IOException, SAXException {
        String tagName;
        // The low six bits pick the tag, bit 0x80 says attributes follow, and bit 0x40 says
        // content follows that a later END will close.
        tagName = getStringById(mTagTable, id & 0x3F);

        if ((id & 0x80) != 0) {
            mAttributeList = readAttribute();
        }

        if ((id & 0x40) != 0) {
            mStack.addElement(tagName);
        }
    }

    /**
     * Unlike the raw read in parse's loop, end of input here is an error, because every caller is
     * partway through a structure.
     */
    private int readByte() throws IOException, SAXException {
        int c = mInputStream.read();
        if (c == -1) {
            throw new SAXException("Unexpected EOF");
        }
        return c;
    }

    /**
     * Multi-byte integer with seven bits per byte, most significant first, where a set high bit
     * means more bytes follow: 0x81 0x20 gives (1 << 7) | 0x20 = 160. More than five bytes shift
     * earlier bits out and can make the result negative.
     */
    private int readInt() throws SAXException, IOException {
        int b;
        int result = 0;
        do {
            b = readByte();
            result = result << 7;
            result |= (b & 0x7F);
        }
        while ((b & 0x80) != 0);
        return result;
    }

    /**
     * Reads bytes up to a single NUL and decodes them with the header charset, falling back to
     * iso-8859-1 when the number is unknown or "*". An unsupported name raises
     * UnsupportedEncodingException, which is an IOException.
     */
    private String readStringInline() throws IOException, SAXException {
        ArrayList<Byte> bytes = new ArrayList<Byte>();
        int b;
        int i;
        int copy;
        byte[] stringBytes;
        String charSet;
        String result;

        while (true) {
            b = mInputStream.read();
            if (b == -1) {
                throw new SAXException("Unexpected EOF");
            }
            if (b == 0) {
                i = bytes.size();
                copy = 0;
                stringBytes = new byte[i];
                for (; copy < i; copy++) {
                    stringBytes[copy] = bytes.get(copy);
                }
                charSet = sCharSetMap.get(mCharSet);
                if (charSet == null || "*".equals(charSet)) {
                    charSet = "iso-8859-1";
                }
                result = new String(stringBytes, charSet);
                return result;
            }

            bytes.add((byte)(b & 0xFF));
        }
    }

    private String readStringTable() throws IOException, SAXException {
        // offset is a position in the raw string table, counted in bytes.
        int offset = readInt();
        if (mStringTable == null || offset < 0 || offset >= mStringTable.length) {
            throw new SAXException("String table offset " + offset + " out of range.");
        }

        String charSet = sCharSetMap.get(mCharSet);
        // Two-byte charsets need a pair of zero bytes to end the string, and others stop at one.
        // With step 2, bytes 0x00 0x41 0x00 0x00 give length 2. Without a terminator the string
        // runs to the end of the table.
        int step = ("utf-16".equals(charSet) || "iso-10646-ucs-2".equals(charSet)) ? 2 : 1;
        int length = 0;
        while (offset + length + step <= mStringTable.length
                && (mStringTable[offset + length] != (char) 0
                    || mStringTable[offset + length + step - 1] != (char) 0)) {
            length += step;
        }

        // With no charset or "*", the table chars are used as they are, one byte per char.
        if (charSet == null || "*".equals(charSet)) {
            return new String(mStringTable, offset, length);
        }
        // Otherwise each char is narrowed back to its byte and decoded with the charset.
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            bytes[i] = (byte) mStringTable[offset + i];
        }
        return new String(bytes, charSet);
    }
}
