package com.welrerio.richmessage.data;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.provider.Telephony;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * A phone number or email address with what the contacts database says of it: the contact's
 * name, label and photo, or nothing for an address that no contact holds. One Contact stands for
 * each address; its listeners hear when a lookup on the worker thread changes it, which happens
 * after asyncUpdate and after each change of the contacts.
 */
public class Contact {
    private static final String TAG = "Contact";

    public interface UpdateListener {
        void onUpdate(Contact updated);
    }

    private static Context sContext;
    private static ContentResolver sObserved;
    private static final HashMap<String, Contact> sContacts = new HashMap<String, Contact>();
    private static final ExecutorService sWorker = Executors.newSingleThreadExecutor(
            new ThreadFactory() {
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "ContactUpdater");
                    t.setDaemon(true);
                    return t;
                }
            });

    private final String mNumber;
    private final boolean mIsEmail;
    private String mName;
    private String mLabel;
    private long mPersonId;
    private byte[] mAvatarData;
    private BitmapDrawable mAvatar;
    private boolean mIsStale = true;
    /** Counts the invalidations, so that a lookup begun before one leaves the contact stale. */
    private int mGeneration;
    private final HashSet<UpdateListener> mListeners = new HashSet<UpdateListener>();

    private Contact(String number) {
        mNumber = number;
        mIsEmail = Telephony.Mms.isEmailAddress(number);
    }

    /**
     * Takes the application context, and marks every known contact for a new lookup (the
     * receiver calls it again after a plug-in changes what a lookup gives).
     */
    public static void init(Context context) {
        synchronized (Contact.class) {
            sContext = context.getApplicationContext();
            if (sObserved != sContext.getContentResolver()) {
                sObserved = sContext.getContentResolver();
                sObserved.registerContentObserver(
                        ContactsContract.AUTHORITY_URI, true, new ContentObserver(null) {
                            @Override
                            public void onChange(boolean selfChange) {
                                invalidateAll();
                            }
                        });
            }
        }
        RecipientIdCache.init(context);
        invalidateAll();
    }

    /** Marks each contact stale and looks up again, now, those that a view listens to. */
    private static void invalidateAll() {
        ArrayList<Contact> contacts;
        synchronized (sContacts) {
            contacts = new ArrayList<Contact>(sContacts.values());
        }
        ContactInfoCache cache = ContactInfoCache.getInstance();
        for (Contact c : contacts) {
            synchronized (c) {
                c.mIsStale = true;
                c.mGeneration++;
            }
            if (cache != null) {
                cache.invalidate(c.mNumber);
            }
            boolean listened;
            synchronized (c.mListeners) {
                listened = !c.mListeners.isEmpty();
            }
            if (listened) {
                c.asyncUpdate(false);
            }
        }
    }

    /**
     * The contact of an address. With canBlock, a lookup still due is done now, on this thread;
     * otherwise a new contact takes its name from ContactNameCache until asyncUpdate.
     */
    public static Contact get(String number, boolean canBlock) {
        if (number == null) {
            number = "";
        }
        Contact contact;
        boolean created = false;
        synchronized (sContacts) {
            contact = sContacts.get(number);
            if (contact == null) {
                contact = new Contact(number);
                sContacts.put(number, contact);
                created = true;
            }
        }
        if (canBlock) {
            boolean stale;
            synchronized (contact) {
                stale = contact.mIsStale;
            }
            if (stale) {
                contact.load();
            }
        } else if (created) {
            synchronized (contact) {
                contact.mName = ContactNameCache.getName(number);
            }
        }
        return contact;
    }

    public static void clearAllListeners() {
        synchronized (sContacts) {
            for (Contact c : sContacts.values()) {
                synchronized (c.mListeners) {
                    c.mListeners.clear();
                }
            }
        }
    }

    public static void dumpContact() {
        synchronized (sContacts) {
            Log.d(TAG, "**** Contact cache dump: " + sContacts.size() + " contacts ****");
            for (Contact c : sContacts.values()) {
                Log.d(TAG, c.toString());
            }
        }
    }

    /** Reads the contacts database for this address; true when what it shows changed. */
    private boolean load() {
        int generation;
        synchronized (this) {
            generation = mGeneration;
        }
        ContactInfoCache cache = ContactInfoCache.getInstance();
        if (cache == null || TextUtils.isEmpty(mNumber)) {
            return false;
        }
        ContactInfoCache.CacheEntry entry = cache.getContactInfo(mNumber);
        synchronized (this) {
            boolean changed = mPersonId != entry.personId || !TextUtils.equals(mName, entry.name)
                    || !TextUtils.equals(mLabel, entry.label) || mAvatarData != entry.photo;
            mPersonId = entry.personId;
            mName = entry.name;
            mLabel = entry.label;
            if (mAvatarData != entry.photo) {
                mAvatarData = entry.photo;
                mAvatar = null;
            }
            mIsStale = generation != mGeneration;
            return changed;
        }
    }

    /** Looks the address up on the worker thread (when stale, or always with force). */
    void asyncUpdate(final boolean force) {
        sWorker.execute(new Runnable() {
            public void run() {
                boolean stale;
                synchronized (Contact.this) {
                    stale = mIsStale;
                }
                if (!force && !stale) {
                    return;
                }
                if (force) {
                    ContactInfoCache cache = ContactInfoCache.getInstance();
                    if (cache != null) {
                        cache.invalidate(mNumber);
                    }
                }
                if (load()) {
                    notifyListeners();
                }
            }
        });
    }

    private void notifyListeners() {
        ArrayList<UpdateListener> listeners;
        synchronized (mListeners) {
            listeners = new ArrayList<UpdateListener>(mListeners);
        }
        for (UpdateListener l : listeners) {
            l.onUpdate(this);
        }
    }

    void addListener(UpdateListener l) {
        synchronized (mListeners) {
            mListeners.add(l);
        }
    }

    void removeListener(UpdateListener l) {
        synchronized (mListeners) {
            mListeners.remove(l);
        }
    }

    /** The contact's name, or the address itself when no contact holds it. */
    public synchronized String getName() {
        return TextUtils.isEmpty(mName) ? mNumber : mName;
    }

    public String getNumber() {
        return mNumber;
    }

    public synchronized String getLabel() {
        return mLabel;
    }

    /** The contact's URI in the contacts database, or null. */
    public synchronized Uri getUri() {
        return mPersonId > 0 ? ContentUris.withAppendedId(Contacts.CONTENT_URI, mPersonId) : null;
    }

    public boolean isEmail() {
        return mIsEmail;
    }

    /** Whether the last lookup found a contact for this address. */
    public synchronized boolean existsInDatabase() {
        return mPersonId > 0;
    }

    /** Whether a contact holds this address now: the contacts database is read again. */
    public boolean isSavedInContactDB() {
        ContactInfoCache cache = ContactInfoCache.getInstance();
        if (cache != null) {
            cache.invalidate(mNumber);
        }
        if (load()) {
            notifyListeners();
        }
        return existsInDatabase();
    }

    /** The contact's photo, or defaultValue when it has none. */
    public synchronized Drawable getAvatar(Drawable defaultValue) {
        if (mAvatar == null && mAvatarData != null && sContext != null) {
            Bitmap b = BitmapFactory.decodeByteArray(mAvatarData, 0, mAvatarData.length);
            if (b != null) {
                mAvatar = new BitmapDrawable(sContext.getResources(), b);
            }
        }
        return mAvatar != null ? mAvatar : defaultValue;
    }

    @Override
    public synchronized String toString() {
        return "{ number=" + mNumber + ", name=" + mName + ", label=" + mLabel + ", personId="
                + mPersonId + ", stale=" + mIsStale + ", avatar=" + (mAvatarData != null) + " }";
    }
}
