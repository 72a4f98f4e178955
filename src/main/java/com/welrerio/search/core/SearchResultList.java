/*
 * Base for result lists that groups positions by mime category for display. Subclasses supply size
 * and getMime. getDisplayCategories discards any earlier grouping and walks the list run by run
 * with classifyOneApp. It returns the known categories that have results, in mimeCategories order,
 * with the T9 category moved to the front when present. Grouping relies on results with equal mime
 * sitting next to each other.
 */
package com.welrerio.search.core;

import android.net.Uri;

import com.welrerio.search.R;
import com.welrerio.search.util.LoggerFactory;
import com.welrerio.search.util.SearchUtil;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public abstract class SearchResultList<SearchResultSubclass extends SearchResult> extends AbstractList<SearchResultSubclass> {

    /**
     * The uri for monitor data
     */
    public static final Uri       MONITOR_PLUGIN_URI = Uri.parse("content://monitorData_msg/plugin");
    /**
     * Filled lazily by getResultList and shared by every instance.
     */
    private static String         catelist[]         = null;

    /**
     * Maps a category, the mime text before the first '/', to the positions holding it; rebuilt on
     * each getDisplayCategories.
     */
    private Map<String, List<Integer>> _categoryMap       = null;

    public ArrayList<String>      mimeCategories     = new ArrayList<String>();
    public static final String    CATEGORY_ALL       = "all";
    public static final String INTERNET_SEARCH = "internet";

    public SearchResultList() {
        // getResultList is called first because the loop reads the static array it fills.
        String[] list = getResultList();
        for (int i = 0; i < list.length; i++) {
            mimeCategories.add(catelist[i]);
        }
    }

    public static  String[] getResultList() {
        if (catelist == null) {
            String[] list = new String[] { "app", "web", "message", "email", "call", "pim", "notes",
                    "media", "file" };
            catelist = list;
        }
        return catelist;
    }
    
    public static boolean isInternalSupport(String type) {
        boolean ret = false;
        String cates[] = getResultList();
        for(String cate : cates) {
            if (cate.equalsIgnoreCase(type)) {
                ret = true;
                break;
            }
        }
        return ret;
    }

    private synchronized void classifyCategories() {
        if (_categoryMap != null) {
            return;
        }

        _categoryMap = new HashMap<String, List<Integer>>();
        int size = size();
        // classifyOneApp returns the first position past the run it handled, so each call advances
        // i by at least one.
        for (int i = 0; i < size;) {
            i = classifyOneApp(i, size);
        }
    }

    int classifyOneApp(int i, int size) {
        if (i >= size) {
            return i;
        }
        String mime = getMime(i);
        String mimeCategory;
        // For "message/sms" the category is "message"; a mime with no '/' or starting with '/' is
        // used whole.
        int index = mime.indexOf('/');
        if (index > 0) {
            mimeCategory = mime.substring(0, index);
        } else {
            mimeCategory = mime;
        }

        List<Integer> positions = _categoryMap.get(mimeCategory);
        if (positions == null) {
            positions = new Vector<Integer>();
        }

        if (mimeCategory.equalsIgnoreCase(getString(R.string.mime_t9))) {
            _categoryMap.put(mimeCategory, positions);
            mimeCategories.remove(mimeCategory);
            mimeCategories.add(0, mimeCategory);
        } else {
            _categoryMap.put(mimeCategory, positions);
        }

        // Use binary search to get the list with the above mime type.
        int begin = i;
        int end = size;
        // Finds the last position of this run, assuming equal mimes are contiguous from i. Example
        // mimes a,a,a,b with i=0, size=4: middle 2 matches so begin=2; middle 3 differs so end=3;
        // the loop stops, positions 0..2 are added and 3 is returned.
        while (begin + 1 != end) {
            int middle = (end + begin) / 2;
            if (mime.equalsIgnoreCase(getMime(middle))) {
                begin = middle;
            } else {
                end = middle;
            }
        }

        for (int j = i; j <= begin; j++) {
            positions.add(j);
        }
        return begin + 1;
    }

    private String getString(int id) {
        String ret = SearchGlobalSession.currentContext.getResources().getString(id);
        if (ret == null) {
            throw new RuntimeException("Cannot find the string id:" + id);
        }
        return ret;
    }

    public abstract String getMime(int position);

    public List<String> getDisplayCategories() {
        // Clearing the map makes classifyCategories regroup the current contents instead of
        // returning early.
        _categoryMap = null;
        classifyCategories();
        List<String> results = new ArrayList<String>();
        if (SearchUtil.LOGD) {
            LoggerFactory.logger.info(getClass(),"getDisplayCategories", mimeCategories.toString());
        }
        for (String category : mimeCategories) {
            if (SearchUtil.LOGD) {
                LoggerFactory.logger.info(getClass(),"getDisplayCategories", category);
            }
            if (_categoryMap.containsKey(category)) {
                results.add(category);
                if (SearchUtil.LOGD) {
                    LoggerFactory.logger.info(getClass(),"_categoryMap.containsKey(category)", category);
                }
            }
        }
        return results;
    }

}
