/*
 * Tracks whether the search index may keep growing by combining a byte quota on the data directory
 * under /data/data with a low-storage state reported from outside. Three states are kept as flag
 * files so they outlast the process: storage low, indexing stopped, and timer re-check.
 * checkIfStorageLimitMeet recomputes usage and marks indexing stopped when usage is over _maxQuota
 * or space was reported low. When setSpaceLeft(true) arrives while indexing is stopped,
 * restoreIndex checks the /data partition and, if it is still short, re-checks every 30 minutes on
 * _timer until enough space is free or the timer flag is cleared.
 */
package com.welrerio.search.util;

import android.content.Intent;
import android.os.Handler;
import android.os.StatFs;
import android.widget.Toast;

import com.welrerio.search.R;
import com.welrerio.search.core.IndexUtil;
import com.welrerio.search.core.SearchGlobalSession;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Timer;
import java.util.TimerTask;

public class DiskSpaceHandler {
    private static final String DATA_PARTITION_PATH = "/data";
    private static final long ONE_MB = (long) 1048576;
    private static final long RECHECK_SPACE_DELAY = 30 * 60 * 1000L;
    private static final double DEFAULT_STORAGE_STATE_SWITCH_RATIO = 0.1;
    private static final long ONE_MINUTE = 60 * 1000L;
    /**
     * Each of the three paths is a flag file: it exists while its state holds, and the constructor
     * reads them back. STORAGE_LOW means no space is left.
     */
    private static final String STORAGE_LOW_FLAG = IOUtil.concatPath("/data/data/com.welrerio.richmessage",
            "STORAGE_LOW");
    private static final String INDEX_STOPPED_FLAG = IOUtil.concatPath("/data/data/com.welrerio.richmessage",
            "STORAGE_INDEX_STOPPED");
    private static final String TIMER_SPACE_CHECK_FLAG = IOUtil.concatPath("/data/data/com.welrerio.richmessage",
            "STORAGE_TIMER_SPACE_CHECK");

    /**
     * Static fields initialise in textual order, so the flag paths above are already set when this
     * constructor runs and reads them.
     */
    public static final DiskSpaceHandler INSTANCE = new DiskSpaceHandler();

    /**
     * The index size setting for "all" is in megabytes and is converted to bytes here, e.g. 50
     * gives 52428800.
     */
    private long MAX_SIZE = SearchUtil.getIndexSizeSetting("all") * 1048576L;

    protected boolean _spaceLeft = true;
    /**
     * Refreshed only by checkIfStorageLimitMeet and the public isQuotaExceeded();
     * isStorageLimitMeet and setMaxSize read the last stored value.
     */
    protected boolean _quotaExceeded = false;
    protected boolean _checkToIndexStopped = false;
    protected boolean _timerCheckSpace = false;
    protected long _maxQuota = MAX_SIZE;
    /**
     * Instance field initialisers run before the constructor body, so the timer already exists
     * when the constructor calls restoreIndex.
     */
    private Timer _timer = new Timer();

    public DiskSpaceHandler() {
        File file = new File(STORAGE_LOW_FLAG);
        if (file.exists()) {
            if (SearchUtil.LOGD)
                LoggerFactory.logger.info(getClass(), "restore storage_low from flag file - _spaceLeft = false");
            this._spaceLeft = false;
        }

        file = new File(INDEX_STOPPED_FLAG);
        if (file.exists()) {
            if (SearchUtil.LOGD)
                LoggerFactory.logger.info(getClass(),
                        "restore index_stopped from flag file - _checkToIndexStopped = true");
            this._checkToIndexStopped = true;
        }

        file = new File(TIMER_SPACE_CHECK_FLAG);
        if (file.exists()) {
            if (SearchUtil.LOGD)
                LoggerFactory.logger.info(getClass(), "restore timer for checking space");
            this._timerCheckSpace = true;
            // A surviving timer flag means a re-check was pending before the process ended, so the
            // restore attempt and its 30-minute rescheduling resume from here.
            this.restoreIndex();
        }
    }

    /**
     * Returns the same value it writes to the index-stopped flag: true when usage is over quota or
     * space is reported low. In either case the flag file is created or deleted to match.
     */
    public boolean checkIfStorageLimitMeet() throws OperationFailedException {
        this._quotaExceeded = isQuotaExceeded(IOUtil.getUsedSpace(
                new File("/data/data/com.welrerio.richmessage")));
        boolean ifSetIndexStopped = true;
        if (isStorageLimitMeet()) {
            // usableSpace overflow
            LoggerFactory.logger.error(DiskSpaceHandler.class, "Storage limitation meet, Crawler Halted",
                    IOUtil.getUsedSpace(
                            new File("/data/data/com.welrerio.richmessage")),
                    _maxQuota);
            // set ram index stopped true
            this.setCheckToIndexStopped(true);
        } else {
            this.setCheckToIndexStopped(false);
            ifSetIndexStopped = false;
        }
        return ifSetIndexStopped;
    }

    // return true when exceeding quota, else false
    private boolean isQuotaExceeded(long used) {
        // The comparison is strict, so usage exactly equal to _maxQuota is still within quota.
        boolean rLeft = used > _maxQuota ? true : false;

        DecimalFormat df = new DecimalFormat("0.00");
        if (SearchUtil.LOGD)
            LoggerFactory.logger.error(getClass(), "Current used RAM space: ", df.format((double) used / 1048576),
                    "M, (", used, ")");
        if (rLeft) {
            if (SearchUtil.LOGD)
                LoggerFactory.logger.error(getClass(), "Exceed space quota: ",
                        df.format((double) _maxQuota / 1048576), "M");
        }
        return rLeft;
    }

    public boolean isQuotaTooBig() {
        long used = IOUtil.getUsedSpace(new File("/data/data/com.welrerio.richmessage"));
        // The warning threshold is 90% of the quota, e.g. with a 100 MB quota, 91 MB used returns
        // true and 90 MB returns false.
        if (used > this._maxQuota * 0.9)
            return true;

        return false;
    }

    public void setSpaceLeft(boolean spaceLeft) {
        if (spaceLeft) {
            // That's observer's responsibility to check the space remained; this class simply accept the flag.
            if (_checkToIndexStopped) {
                setTimerCheckSpaceFlag(true);
                restoreIndex();
            } else {
                setSpaceLeftFlag(true);
            }
        } else {
            setSpaceLeftFlag(false);
            setTimerCheckSpaceFlag(false); // Cancel the timer if it is a low space claim
        }
    }

    /**
     * A task that is already scheduled still runs after setSpaceLeft(false) clears the timer flag,
     * but it then reschedules only through the first branch's checks, so the retries end.
     */
    private void restoreIndex() {
        if (isEnoughSpaceToRestore()) {
            if (SearchUtil.LOGD)
                LoggerFactory.logger.info(getClass(), "Enough space to restore");
            setSpaceLeftFlag(true);
            setCheckToIndexStopped(false);
            setTimerCheckSpaceFlag(false);
        } else if (_timerCheckSpace) {
            // Timer to re-check the space
            if (SearchUtil.LOGD)
                LoggerFactory.logger.info(getClass(), "Timer to recheck available space");
            // Each run schedules at most one further run 30 minutes later, so retries form a chain
            // rather than a fixed-rate timer.
            _timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    restoreIndex();
                }
            }, RECHECK_SPACE_DELAY);
        }
    }

    public void setMaxQuota(long max) {
        _maxQuota = max;
    }

    /**
     * System.exit must stay last: the folder deletion and the rebuild intent have to happen before
     * the process ends, and nothing after it runs.
     */
    public void restartToReIndexRam() {
        if (SearchUtil.LOGD)
            LoggerFactory.logger.info(getClass(), "Restart to rebuild ram index......");
        // delete ram folder
        IOUtil.deleteFilesInDir("/data/data/com.welrerio.richmessage/ram");
        // Request a rebuild of the ram index
        IndexUtil.sendRebuildIntent("ram", SearchGlobalSession.currentContext);
        // Exit program
        System.exit(0);
    }

    /**
     * A storage limit is met when either the quota is exceeded or the low-space state is set.
     */
    public boolean isStorageLimitMeet() {
        return (this._quotaExceeded || !this._spaceLeft);
    }

    public boolean isSpaceLeft() {
        return this._spaceLeft;
    }

    public boolean isQuotaExceeded() {
        this._quotaExceeded = isQuotaExceeded(
                IOUtil.getUsedSpace(new File("/data/data/com.welrerio.richmessage")));
        return this._quotaExceeded;
    }

    public boolean isCheckToIndexStopped() {
        return this._checkToIndexStopped;
    }

    private boolean isEnoughSpaceToRestore() {
        StatFs statFs = new StatFs(DATA_PARTITION_PATH);
        // The block size is cast to long before multiplying so that large partitions do not
        // overflow int arithmetic.
        long available = (long) statFs.getBlockSize() * statFs.getAvailableBlocks();
        long total = (long) statFs.getBlockSize() * statFs.getBlockCount();
        // Free space must exceed 10% of the partition by at least 524288 bytes, e.g. on a 32 GB
        // partition more than about 3.2 GB plus 512 KB must be available.
        if (available - total * DEFAULT_STORAGE_STATE_SWITCH_RATIO >= 524288.0)
            return true;

        return false;
    }

    /**
     * A failure to create the file is only logged, and the in-memory flag is still set, so the
     * state holds until the process restarts.
     */
    private void setTimerCheckSpaceFlag(boolean flag) {
        if (flag) {
            try {
                IOUtil.createFile(TIMER_SPACE_CHECK_FLAG);
            } catch (IOException e) {
                LoggerFactory.logger.error(getClass(), e);
            }
            _timerCheckSpace = true;
        } else {
            File file = new File(TIMER_SPACE_CHECK_FLAG);
            if (file.exists())
                file.delete();
            _timerCheckSpace = false;
        }
    }

    public void setCheckToIndexStopped(boolean stopFlag) {
        if (stopFlag) {
            try {
                IOUtil.createFile(INDEX_STOPPED_FLAG);
            } catch (IOException e) {
                LoggerFactory.logger.error(getClass(), e);
            }
            _checkToIndexStopped = true;
        } else {
            File file = new File(INDEX_STOPPED_FLAG);
            if (file.exists())
                file.delete();
            _checkToIndexStopped = false;
        }
    }

    /**
     * The size is in megabytes. The restart check uses the stored _quotaExceeded from the last
     * check, not a fresh comparison with the new quota.
     */
    public void setMaxSize(long size) {
        MAX_SIZE = 1048576l * size;
        setMaxQuota(MAX_SIZE);

        if (isStorageLimitMeet()) {
            Toast.makeText(SearchGlobalSession.currentContext, R.string.restart_index_effect,
                    Toast.LENGTH_LONG).show();
            // new Handler() binds to the calling thread's Looper, so this method, like the Toast
            // above, needs a thread that has one; the restart broadcast goes out 600 ms after the
            // toast.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    SearchGlobalSession.currentContext
                            .sendBroadcast(new Intent("com.welrerio.search.RESTART"));
                }
            }, 600);

        }

    }

    /**
     * The file is inverted relative to the field: it exists while _spaceLeft is false. A create
     * failure is logged, and the field is still set.
     */
    private void setSpaceLeftFlag(boolean spaceLeft) {
        if (spaceLeft) {
            File file = new File(STORAGE_LOW_FLAG);
            if (file.exists()) {
                file.delete();
            }
            this._spaceLeft = true;
        } else {
            try {
                IOUtil.createFile(STORAGE_LOW_FLAG);
            } catch (IOException e) {
                LoggerFactory.logger.error(getClass(), e);
            }
            this._spaceLeft = false;
        }
    }
}
