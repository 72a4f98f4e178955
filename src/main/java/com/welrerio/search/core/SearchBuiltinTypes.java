package com.welrerio.search.core;

import android.net.Uri;

import com.welrerio.search.R;
import com.welrerio.search.adapt.GenericExtractor;
import com.welrerio.search.core.extractors.MMSExtractor;
import com.welrerio.search.core.extractors.MediaExtractor;
import com.welrerio.search.core.extractors.NotesExtractor;
import com.welrerio.search.core.extractors.SMSExtractor;
import com.welrerio.search.util.SearchType;

import java.util.ArrayList;
import java.util.List;

/**
 * The sources searched out of the box: the uri the monitor watches, the mime it logs changes
 * under, and the extractor that reads a changed row.
 */
public class SearchBuiltinTypes {

    /**
     * Message summary of the messaging provider (columns type, mid, category); category 1 marks a
     * message kept in the security box, which is not indexed.
     */
    public static final Uri SUMMARY_CONTENT_URI = Uri.parse("content://mms-sms-im/summary");

    private SearchBuiltinTypes() {
    }

    public static Iterable<SearchType> builtInTypes() {
        List<SearchType> types = new ArrayList<SearchType>();
        types.add(new SearchType(Uri.parse("content://sms"), SearchBuiltinMimes.SMS, new SMSExtractor(R.raw.sms)));
        types.add(new SearchType(Uri.parse("content://mms"), SearchBuiltinMimes.MMS, new MMSExtractor(R.raw.mms)));
        types.add(new SearchType(Uri.parse("content://simsms"), SearchBuiltinMimes.SIM_SMS, new GenericExtractor(
                R.raw.simsms)));
        types.add(new SearchType(Uri.parse("content://call_log/calls"), SearchBuiltinMimes.CALLLOG,
                new GenericExtractor(R.raw.calllog)));
        types.add(new SearchType(Uri.parse("content://com.android.calendar/events"), SearchBuiltinMimes.CALENDAR,
                new GenericExtractor(R.raw.calendar)));
        types.add(new SearchType(Uri.parse("content://com.android.email.provider/message"), SearchBuiltinMimes.EMAIL,
                new GenericExtractor(R.raw.email)));
        types.add(new SearchType(Uri.parse("content://com.android.browser/bookmarks"), SearchBuiltinMimes.WEB,
                new GenericExtractor(R.raw.web)));
        types.add(new SearchType(Uri.parse("content://com.welrerio.notes/notes"), SearchBuiltinMimes.NOTES,
                new NotesExtractor(R.raw.notes)));
        types.add(new SearchType(Uri.parse("content://media/external/images/media"), SearchBuiltinMimes.IMAGE,
                new MediaExtractor(R.raw.image)));
        types.add(new SearchType(Uri.parse("content://media/external/audio/media"), SearchBuiltinMimes.AUDIO,
                new MediaExtractor(R.raw.audio)));
        types.add(new SearchType(Uri.parse("content://media/external/video/media"), SearchBuiltinMimes.VIDEO,
                new MediaExtractor(R.raw.video)));
        types.add(new SearchType(Uri.parse("content://media/external/file"), SearchBuiltinMimes.FILE,
                new GenericExtractor(R.raw.file)));
        types.add(new SearchType(Uri.parse("content://Application"), SearchBuiltinMimes.APP, null));
        return types;
    }
}
