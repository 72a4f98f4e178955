/*
 * Mutable holder for what a download notification shows: id, progress percent, icon, title, text,
 * the Intent to launch and three behaviour flags, each readable as a public field or changed
 * through an update method.
 */
package com.welrerio.richmessage.plugin;

import android.content.Intent;

public class DownloadInfo {

    public int id = 100534;

    public int percent = 0;

    public int iconId;

    public String title;

    public String text = null;

    /**
     * Starts as a bare ACTION_VIEW Intent; startInstallApk only replaces it and launches nothing.
     */
    public Intent intent = new Intent(Intent.ACTION_VIEW);

    public boolean canClear = false;
    
    public boolean cancelPrev = true;
    
    public boolean showProgress = true;

    public void updateIconId(int iconId) {
        this.iconId = iconId;
    }

    public void updateTitle(String strTitle) {
        this.title = strTitle;
    }

    public void updateText(String text) {
        this.text = text;
    }

    public void updatePercent(int percent) {
        this.percent = percent;
    }

    public void updateCanClear(boolean canClear) {
        this.canClear = canClear;
    }
    
    public void updateCancelPrev(boolean cancelPrev) {
        this.cancelPrev = cancelPrev;
    }
    
    public void updateShowProgress(boolean showProgress) {
        this.showProgress = showProgress;
    }

    public void startInstallApk(Intent intent) {
        this.intent = intent;
    }
}
