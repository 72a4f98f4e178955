package com.welrerio.sync.client.vdata.card;

import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.welrerio.sync.client.vdata.PimSyncmlInterface;

/**
 * Contacts as vCard text ("text/x-vcard"): 2.1, or 3.0 when built with true. Carries the name,
 * the formatted name, numbers, emails, the birthday, organizations and notes.
 */
public class ContactsVCardOperator implements PimSyncmlInterface {
    private final boolean mVersion30;

    public ContactsVCardOperator(boolean version30) {
        mVersion30 = version30;
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("\\", "\\\\").replace(";", "\\;").replace(",", "\\,").replace("\n", "\\n");
    }

    private static String unesc(String s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length()) {
                char n = s.charAt(++i);
                sb.append(n == 'n' || n == 'N' ? '\n' : n);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /** Splits on separators that are not escaped. */
    private static String[] split(String s, char sep) {
        java.util.List<String> parts = new java.util.ArrayList<String>();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length()) {
                sb.append(c).append(s.charAt(++i));
            } else if (c == sep) {
                parts.add(unesc(sb.toString()));
                sb.setLength(0);
            } else {
                sb.append(c);
            }
        }
        parts.add(unesc(sb.toString()));
        return parts.toArray(new String[parts.size()]);
    }

    private String typed(String name, String type) {
        return name + (mVersion30 ? ";TYPE=" + type : ";" + type);
    }

    @Override
    public String encode(ContactStruct c) {
        StringBuilder sb = new StringBuilder("BEGIN:VCARD\r\nVERSION:").append(mVersion30 ? "3.0" : "2.1").append("\r\n");
        sb.append("N:").append(esc(c.getFamilyName())).append(';').append(esc(c.getGivenName())).append(';')
                .append(esc(c.getMiddleName())).append(';').append(esc(c.getPrefix())).append(';')
                .append(esc(c.getSuffix())).append("\r\n");
        if (c.getDisplayName() != null) {
            sb.append("FN:").append(esc(c.getDisplayName())).append("\r\n");
        }
        for (ContactStruct.PhoneData p : c.getPhoneList()) {
            String type = p.type == Phone.TYPE_MOBILE ? "CELL" : p.type == Phone.TYPE_HOME ? "HOME"
                    : p.type == Phone.TYPE_WORK ? "WORK" : "VOICE";
            sb.append(typed("TEL", type)).append(':').append(esc(p.data)).append("\r\n");
        }
        for (ContactStruct.EmailData e : c.getEmailList()) {
            String type = e.type == Email.TYPE_HOME ? "HOME" : e.type == Email.TYPE_WORK ? "WORK" : "INTERNET";
            sb.append(typed("EMAIL", type)).append(':').append(esc(e.data)).append("\r\n");
        }
        if (c.getBirthday() != null) {
            sb.append("BDAY:").append(esc(c.getBirthday())).append("\r\n");
        }
        for (ContactStruct.OrganizationData o : c.getOrganizationList()) {
            sb.append("ORG:").append(esc(o.companyName)).append(';').append(esc(o.department)).append("\r\n");
            if (o.positionName != null) {
                sb.append("TITLE:").append(esc(o.positionName)).append("\r\n");
            }
        }
        for (String note : c.getNotes()) {
            sb.append("NOTE:").append(esc(note)).append("\r\n");
        }
        return sb.append("END:VCARD\r\n").toString();
    }

    @Override
    public ContactStruct decode(String data) {
        if (data == null || !data.contains("BEGIN:VCARD")) {
            return null;
        }
        ContactStruct c = new ContactStruct();
        String title = null;
        for (String line : data.replaceAll("\r?\n[ \t]", "").split("\r?\n")) {
            int colon = line.indexOf(':');
            if (colon < 0) {
                continue;
            }
            String[] head = line.substring(0, colon).toUpperCase().split(";");
            String value = line.substring(colon + 1);
            String params = line.substring(0, colon).toUpperCase();
            if (head[0].equals("N")) {
                String[] n = split(value, ';');
                c.setFamilyName(part(n, 0));
                c.setGivenName(part(n, 1));
                c.setMiddleName(part(n, 2));
                c.setPrefix(part(n, 3));
                c.setSuffix(part(n, 4));
            } else if (head[0].equals("FN")) {
                c.setDisplayName(unesc(value));
            } else if (head[0].equals("TEL")) {
                int type = params.contains("CELL") ? Phone.TYPE_MOBILE : params.contains("HOME") ? Phone.TYPE_HOME
                        : params.contains("WORK") ? Phone.TYPE_WORK : Phone.TYPE_OTHER;
                c.addPhone(type, unesc(value), null, false);
            } else if (head[0].equals("EMAIL")) {
                int type = params.contains("HOME") ? Email.TYPE_HOME : params.contains("WORK") ? Email.TYPE_WORK
                        : Email.TYPE_OTHER;
                c.addEmail(type, unesc(value), null, false);
            } else if (head[0].equals("BDAY")) {
                c.setBirthday(unesc(value));
            } else if (head[0].equals("ORG")) {
                String[] o = split(value, ';');
                c.addOrganization(Organization.TYPE_WORK, part(o, 0), null, part(o, 1), null, false);
                if (title != null) {
                    c.getOrganizationList().get(c.getOrganizationList().size() - 1).positionName = title;
                    title = null;
                }
            } else if (head[0].equals("TITLE")) {
                if (c.getOrganizationList().isEmpty()) {
                    title = unesc(value);
                } else {
                    c.getOrganizationList().get(c.getOrganizationList().size() - 1).positionName = unesc(value);
                }
            } else if (head[0].equals("NOTE")) {
                c.addNote(unesc(value));
            }
        }
        return c;
    }

    private static String part(String[] parts, int i) {
        return i < parts.length && parts[i].length() > 0 ? parts[i] : null;
    }
}
