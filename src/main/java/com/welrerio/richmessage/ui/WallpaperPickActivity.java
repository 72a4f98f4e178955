/*
 * Lets the user choose the chat background from three sources: the theme's own background,
 * wallpapers listed by a server, or an image picked from the gallery. The choice is stored in the
 * private preferences file named by WALLPAPER as a type plus, for server wallpapers, a 1-based
 * server id. Server wallpapers appear in a grid built by RecommendAdapter, where grid position p
 * maps to server id p + 1; LoadServerInfosTask first fetches the list or the thumbnails when they
 * are not on the device yet. Tapping a downloaded item, the gallery button or the reset button
 * opens WallpaperPreviewActivity for a result, and onActivityResult writes the new choice only on
 * RESULT_OK. Tapping an item that is not downloaded starts a Downloader whose callbacks update
 * that item's row, with mSelectPosition and mInfo carrying the tapped item between these steps.
 */
package com.welrerio.richmessage.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welrerio.richmessage.R;
import com.welrerio.richmessage.plugin.Constant;
import com.welrerio.richmessage.plugin.Downloader;
import com.welrerio.richmessage.plugin.PluginUtils;
import com.welrerio.richmessage.plugin.WallpaperInfo;
import com.welrerio.richmessage.util.ThemeManager;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class WallpaperPickActivity extends Activity implements
        View.OnClickListener, View.OnLongClickListener,
        Downloader.DownloaderListener {
    /**
     * Preference key for the server id of the chosen recommended wallpaper; the stored value is
     * grid position + 1, and it is read only when the stored type is WALLPAPER_TYPE_RECOMMEND.
     */
    private final static String SELECT_WALLPAPER_SERVER_ID = "select_wallpaper_server_id";
    /**
     * Values stored under WALLPAPER_TYPE; 0 is also the default read when nothing is stored, so a
     * fresh install falls back to the theme background.
     */
    private final static int WALLPAPER_TYPE_THEME = 0;
    private final static int WALLPAPER_TYPE_RECOMMEND = 1;
    private final static int WALLPAPER_TYPE_CUSTOM = 2;
    /**
     * Request codes for startActivityForResult; onActivityResult switches on them to decide which
     * preference to write.
     */
    private final static int REQUEST_CODE_ATTACH_IMAGE = 100;
    private final static int REQUEST_RECOMMEND_PREVIEW = 101;
    private final static int REQUEST_CUSTOM_PREVIEW = 102;
    private final static int REQUEST_RESET_THEME_PREVIEW = 103;

    /**
     * Used as the name of the private preferences file holding the choice, both here and in the
     * static getWallpaperDrawable.
     */
    public static final String WALLPAPER = "wallpaper";
    /**
     * Intent extra key shared with WallpaperPreviewActivity; it carries the 1-based server id in
     * both directions.
     */
    public static final String WALLPAPER_SERVER_ID = "wallpaper_server_id";
    private final static String WALLPAPER_TYPE = "wallpaper_type";
    private ThemeManager mThemeManager = ThemeManager.getInstance();
    private SharedPreferences mBgSharedPreferences;
    private RecommendAdapter mRecommendAdapter;
    private WallpaperInfo mInfo;
    /**
     * Every LoadServerInfosTask started here is kept so that onDestroy can cancel the ones still
     * running.
     */
    private List<AsyncTask<?, ?, ?>> mTaskList = new ArrayList<AsyncTask<?, ?, ?>>();
    private GridView mRecommendView;
    private Downloader mDownloader;
    private View mLoadingContainer;
    private View mButtonLayout;
    private final static int HANDLER_NOTIFY_TOAST = 0;
    /**
     * Shows toasts posted from LoadServerInfosTask through one reused Toast. The first one is
     * created short; later messages reuse it with new text and a long duration, so a repeated
     * notice replaces the one on screen rather than queueing.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HANDLER_NOTIFY_TOAST:
                    if (mToast == null) {
                        mToast = Toast.makeText(WallpaperPickActivity.this,
                                (String) msg.obj, Toast.LENGTH_SHORT);
                    } else {
                        mToast.setText((String) msg.obj);
                        mToast.setDuration(Toast.LENGTH_LONG);
                    }
                    mToast.show();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate and setContentView, because a theme only affects
        // views inflated after it is set.
        if (!mThemeManager.isBlackTheme(this)) {
            setTheme(R.style.MmsThemeWithActionBarOptions);
        }
        super.onCreate(savedInstanceState);
        getWindow().setWindowAnimations(R.style.LeftRightAnimationActivityStyle);
        mBgSharedPreferences = getSharedPreferences(WALLPAPER, Context.MODE_PRIVATE);
        setContentView(R.layout.wallpaper_pick_activity);
        // The window background comes from ThemeManager here, not from getWallpaperDrawable, so
        // the picker itself keeps the theme look whatever wallpaper is chosen.
        getWindow().setBackgroundDrawable(mThemeManager.getThemeDrawable("activity_background"));
        TextView title = (TextView) findViewById(R.id.title);
        title.setTextColor(mThemeManager.getThemeColor("wall_pick_title"));
        setupActionBar();
        setupView();
    }

    private void setupActionBar() {
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setBackgroundDrawable(mThemeManager.getThemeDrawable("action_bar_item_background"));
        actionBar.setStackedBackgroundDrawable(mThemeManager.getThemeDrawable("action_bar_item_background"));
    }

    /**
     * Wires both buttons and, when the server list and its thumbnails are already on the device,
     * builds the grid right away; otherwise it starts a LoadServerInfosTask, which builds the grid
     * when it finishes.
     */
    private void setupView() {
        Button bPickFromPhotos = (Button) findViewById(R.id.pick_from_photos);
        Button bResetThemeBackground = (Button) findViewById(R.id.reset_theme_background);
        bPickFromPhotos.setOnClickListener(this);
        bPickFromPhotos.setOnLongClickListener(this);
        bResetThemeBackground.setOnClickListener(this);
        bResetThemeBackground.setOnLongClickListener(this);
        mLoadingContainer = findViewById(R.id.loading_container);
        mRecommendView = (GridView) findViewById(R.id.recommend);
        mButtonLayout = findViewById(R.id.botton_layout);

        // The grid can only be built at once when the server list is not empty and the flag for a
        // completed thumbnail download is set; either one missing sends control to the else
        // branch.
        int serverSize = PluginUtils.getServerWallpaperInfos(this).size();
        boolean isSuccess = (Boolean) PluginUtils.getPluginValue(this,
                "download_wallpapers_thumbnail_completed", false);
        if (serverSize != 0 && isSuccess) {
            mRecommendAdapter = new RecommendAdapter(this, serverSize);
            mRecommendView.setAdapter(mRecommendAdapter);
            mRecommendView.setOnItemClickListener(mRecommendItemClickListener);
            // Columns are 28% of the second value returned by getPhoneHeightAndWidth, e.g. 1080 *
            // 0.28 = 302.4, truncated to 302; RecommendAdapter sizes each thumbnail to the same
            // width.
            mRecommendView.setColumnWidth((int) (MessageUtils
                    .getPhoneHeightAndWidth(this)[1] * 0.28));
            mRecommendView.setSelector(R.drawable.transparent);
        } else {
            // Without a network, only a toast is shown and the grid stays without an adapter.
            if (!PluginUtils.hasNetWork(this)) {
                Toast.makeText(this, R.string.network_is_unavailable,
                        Toast.LENGTH_SHORT).show();
            } else {
                // byUser is false, so the task refreshes the list only when it is empty and
                // otherwise downloads thumbnails that are missing.
                LoadServerInfosTask task = new LoadServerInfosTask(this,
                        mLoadingContainer, mRecommendView, mButtonLayout, false);
                task.execute();
                mTaskList.add(task);
            }
        }
    }

    /**
     * Downloads the wallpaper described by mInfo into Constant.WALLPAPER_PATH, with this activity
     * as listener. While the current Downloader reports status 1, a second tap only shows a toast;
     * in any other state a new Downloader replaces the reference.
     */
    private void downloadWallpaper() {
        if (mDownloader != null
                && mDownloader.getDownloadStatus() == 1) {
            Toast.makeText(this, R.string.downloading, Toast.LENGTH_SHORT)
                    .show();
            return;
        }
        mDownloader = new Downloader(PluginUtils.getServerUrl(), mInfo,
                Constant.WALLPAPER_PATH);
        mDownloader.addDownLoaderListener(this);
        mDownloader.startDownload();
    }

    /**
     * Static, so other screens can fetch the stored background with any context. For the theme
     * type, or when the bitmap for a custom or recommended wallpaper comes back null, it returns
     * the theme's activity_background drawable; otherwise it wraps the bitmap in a BitmapDrawable.
     */
    public static Drawable getWallpaperDrawable(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                WALLPAPER, Context.MODE_PRIVATE);
        int wallpaperType = sharedPreferences.getInt(WALLPAPER_TYPE, 0);
        Bitmap wallpaper = null;
        switch (wallpaperType) {
            case WALLPAPER_TYPE_THEME:
                break;
            case WALLPAPER_TYPE_CUSTOM:
                wallpaper = PluginUtils
                        .getWallpaper("custom_wallpaper.png");
                break;
            case WALLPAPER_TYPE_RECOMMEND:
                // A missing id reads as 0, which is passed to exportDB as is.
                int selectId = sharedPreferences.getInt(
                        SELECT_WALLPAPER_SERVER_ID, 0);
                WallpaperInfo info = WallpaperInfo.exportDB(context, selectId);
                wallpaper = PluginUtils.getWallpaper(info.getFileName());
                break;
            default:
                break;
        }
        return wallpaper == null ? ThemeManager.getInstance().getThemeDrawable(
                "activity_background")
                : new BitmapDrawable(context.getResources(), wallpaper);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.pick_from_photos:
                try {
                    // -1 marks that no grid item is involved, so updateItemDownloadStatus ignores
                    // any later call made with this position.
                    mSelectPosition = -1;
                    MessageUtils.selectImage(this, REQUEST_CODE_ATTACH_IMAGE);
                    MobclickAgent.onEvent(this, "pick wallpaper");
                } catch (ActivityNotFoundException e) {
                    String notExit = this.getResources().getString(
                            R.string.app_not_exists);
                    String pkgName = getResources().getString(
                            R.string.media_pkg_name);
                    Toast.makeText(this, notExit.replace("%s", pkgName),
                            Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.reset_theme_background:
                // Reset goes through a preview too; the type becomes theme only if the preview
                // returns RESULT_OK.
                Intent intent = new Intent(this, WallpaperPreviewActivity.class).putExtra(WallpaperPreviewActivity.PREVIEW_TYPE,
                        WallpaperPreviewActivity.PREVIEW_TYPE_THEME);
                startActivityForResult(intent,REQUEST_RESET_THEME_PREVIEW);
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onLongClick(View v) {
        switch (v.getId()) {
            case R.id.pick_from_photos:
                Toast.makeText(this, R.string.button_pick_wallpaper, Toast.LENGTH_SHORT).show();
                break;
            case R.id.reset_theme_background:
                Toast.makeText(this, R.string.button_reset_wallpaper, Toast.LENGTH_SHORT).show();
                break;
        }
        return false;
    }

    /**
     * Both writers use commit, which writes synchronously, so the value is in place before
     * finish() returns to the caller.
     */
    private void updateWallpaperType(int type) {
        SharedPreferences.Editor editor = mBgSharedPreferences.edit();
        editor.putInt(WALLPAPER_TYPE, type);
        editor.commit();
    }

    private void updateSelectServerId(int mSelectServerId) {
        SharedPreferences.Editor editor = mBgSharedPreferences.edit();
        editor.putInt(SELECT_WALLPAPER_SERVER_ID, mSelectServerId);
        editor.commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.wallpaper_pick_activity_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.update:
                // The item stays disabled until onPostExecute calls invalidateOptionsMenu, which
                // re-inflates the menu with the item enabled again.
                item.setEnabled(false);
                // byUser true forces a server refresh even when a list is already stored, and lets
                // the task report when nothing changed.
                LoadServerInfosTask task = new LoadServerInfosTask(
                        this, mLoadingContainer,
                        mRecommendView, mButtonLayout, true);
                task.execute();
                mTaskList.add(task);
                break;
            default:
                result = false;
                break;
        }
        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        // A preview finished by back or Up returns with null data and is ignored. Only a recommend
        // preview that could not load its file sends its server id back, and that wallpaper is
        // then marked failed (status 3) in the database and in its row.
        if (resultCode != Activity.RESULT_OK) {
            if (requestCode == REQUEST_RECOMMEND_PREVIEW && data != null) {
                int wallpaper_server_id = data.getIntExtra(WALLPAPER_SERVER_ID,
                        0);
                if (wallpaper_server_id >= 0) {
                    mInfo.updateWallpaperDownloadStatus(this, 3);
                    // Server id minus one turns the id back into a grid position; id 0 gives -1,
                    // which updateItemDownloadStatus ignores.
                    mRecommendAdapter.updateItemDownloadStatus(
                            wallpaper_server_id - 1, 3);
                    Toast.makeText(this, R.string.apply_wallpaper_failed,
                            Toast.LENGTH_SHORT).show();
                }
            }
            return;
        }
        switch (requestCode) {
            case REQUEST_CODE_ATTACH_IMAGE:
                // The picked image is not saved yet; its URI goes to a custom preview first, and
                // the preview hands the same URI back on OK.
                if (data != null && data.getData() != null) {
                    Intent intent = new Intent(this,
                            WallpaperPreviewActivity.class).putExtra(WallpaperPreviewActivity.PREVIEW_TYPE,
                            WallpaperPreviewActivity.PREVIEW_TYPE_CUSTOM).setData(data.getData());
                    startActivityForResult(intent,REQUEST_CUSTOM_PREVIEW);
                }
                break;
            case REQUEST_CUSTOM_PREVIEW:
                // The image is decoded again from the URI that the preview returned, with the same
                // 720 by 1280 arguments the preview used.
                Bitmap wallpaper = MessageUtils.createBitmapFromUri(this, data.getData(), 720,
                        1280);
                // The type is switched only once the image is saved, so the custom type is not
                // stored while no custom image has been written.
                if (MessageUtils.saveCustomWallpaper(this, wallpaper)) {
                    updateWallpaperType(WALLPAPER_TYPE_CUSTOM);
                }
                finish();
                break;
            case REQUEST_RECOMMEND_PREVIEW:
                updateWallpaperType(WALLPAPER_TYPE_RECOMMEND);
                // The stored id is rebuilt from mSelectPosition, set by the last grid tap, rather
                // than from the result intent.
                updateSelectServerId(mSelectPosition + 1);
                finish();
                break;
            case REQUEST_RESET_THEME_PREVIEW:
                updateWallpaperType(WALLPAPER_TYPE_THEME);
                finish();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Cancelling with interrupt stops the background work where it can, and a cancelled
        // AsyncTask skips onPostExecute, so no views or adapters are touched after the activity is
        // gone.
        for (AsyncTask<?, ?, ?> t : mTaskList) {
            if (t.getStatus() != AsyncTask.Status.FINISHED) {
                t.cancel(true);
            }
        }
        super.onDestroy();
    }

    /**
     * Created by the first toast message in mHandler and reused for every later one.
     */
    private Toast mToast;
    /**
     * Grid position of the last tapped recommended item, or -1 after the gallery button; shared by
     * onActivityResult and the download callbacks.
     */
    private int mSelectPosition;

    /**
     * Fetches wallpaper data off the UI thread while a loading view replaces the grid and the
     * button bar, then rebuilds the grid from whatever is stored afterwards. mUpdate keeps the
     * result of the network call made and stays false when no call was needed.
     */
    private class LoadServerInfosTask extends AsyncTask<Void, Void, Void> {
        Context mContext;
        View mLoadingView;
        View mDataView1;
        View mDataView2;
        boolean mByUser;
        boolean mUpdate;

        public LoadServerInfosTask(Context context, View loadingView,
                View dataView1, View dataView2, boolean byUser) {
            mContext = context;
            mLoadingView = loadingView;
            mDataView1 = dataView1;
            mDataView2 = dataView2;
            mByUser = byUser;
        }

        @Override
        protected Void doInBackground(Void... v) {
            int serverSize = PluginUtils
                    .getServerWallpaperInfos(mContext).size();
            boolean isSuccess = (Boolean) PluginUtils.getPluginValue(mContext,
                    "download_wallpapers_thumbnail_completed", false);
            // An empty list or a user request refreshes the list; otherwise only the thumbnails
            // are fetched, and only when the completed flag is not set yet. When neither applies,
            // the task just redisplays the stored data.
            if (serverSize == 0 || mByUser) {
                mUpdate = PluginUtils.updateServerWallpaperInfos(mContext);
            } else if (!isSuccess) {
                mUpdate = PluginUtils.DownloadWallpaperThumbnails(mContext);
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            mDataView1.setVisibility(View.GONE);
            mDataView2.setVisibility(View.GONE);
            mLoadingView.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(Void result) {
            // The fades only run when the loading view is still showing, then all visibilities are
            // set unconditionally so the end state is the same either way.
            if (mLoadingView.getVisibility() == View.VISIBLE) {
                mLoadingView.startAnimation(AnimationUtils.loadAnimation(
                        mContext, android.R.anim.fade_out));
                mDataView1.startAnimation(AnimationUtils.loadAnimation(mContext,
                        android.R.anim.fade_in));
            }
            mLoadingView.setVisibility(View.GONE);
            mDataView1.setVisibility(View.VISIBLE);
            mDataView2.setVisibility(View.VISIBLE);
            // After a user refresh that reports no update, the "newest version" notice goes
            // through mHandler; pending notices are removed first so only the latest is delivered.
            if (mByUser & !mUpdate) {
                Message message = Message.obtain(mHandler, HANDLER_NOTIFY_TOAST,
                        WallpaperPickActivity.this.getString(R.string.newest_version_notify));
                mHandler.removeMessages(HANDLER_NOTIFY_TOAST);
                mHandler.sendMessage(message);
            }
            invalidateOptionsMenu();
            // A new adapter is built every time, because its item count and cached rows depend on
            // the list size just stored.
            mRecommendAdapter = new RecommendAdapter(mContext,
                    PluginUtils.getServerWallpaperInfos(mContext).size());
            mRecommendView.setAdapter(mRecommendAdapter);
            mRecommendView.setOnItemClickListener(mRecommendItemClickListener);
            mRecommendView.setColumnWidth((int) (MessageUtils
                    .getPhoneHeightAndWidth(mContext)[1] * 0.28));
            mRecommendView.setSelector(R.drawable.transparent);
        }
    }

    /**
     * Builds one row per server wallpaper and caches each row in mLayouts by position, ignoring
     * convertView, so every position keeps its own view object. updateItemDownloadStatus relies on
     * that to change a row in place without a full rebind.
     */
    private class RecommendAdapter extends BaseAdapter {
        private int mCount;
        private Context mContext;
        private View[] mLayouts;
        private LayoutInflater mInflater;
        /**
         * Holds the info of the row built last; it is separate from the activity's mInfo, which
         * the click listener and downloads use.
         */
        private WallpaperInfo mInfo;

        public RecommendAdapter(Context context, int count) {
            mContext = context;
            mCount = count;
            mLayouts = new RelativeLayout[mCount];
            mInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return mCount;
        }

        @Override
        public Object getItem(int position) {
            return mLayouts[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A cached row is returned as is, so download status and selection mark on it change
            // only through updateItemDownloadStatus or a new adapter.
            if (mLayouts[position] != null) {
                return mLayouts[position];
            }
            mLayouts[position] = mInflater.inflate(R.layout.wallpaper_item_view, null);
            // Grid position p is read from the database as server id p + 1, the same mapping the
            // click listener uses.
            mInfo = WallpaperInfo.exportDB(mContext, position + 1);
            ImageView wallpaper = (ImageView) mLayouts[position]
                    .findViewById(R.id.wallpaper_item);
            int width = (int) (MessageUtils
                    .getPhoneHeightAndWidth(mContext)[1] * 0.28);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    width, width);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            wallpaper.setLayoutParams(params);
            wallpaper.setImageBitmap(PluginUtils.getWallpaper(mInfo
                    .getThumbnailFileName()));
            ImageView selectedView = (ImageView) mLayouts[position].findViewById(
                    R.id.item_selected_flag_view);
            // Status 2 (downloaded) hides the status overlay; other statuses keep the overlay from
            // the layout.
            if (mInfo.getDownloadStatus() == 2) {
                mLayouts[position].findViewById(
                        R.id.item_background_status).setVisibility(View.GONE);
            }
            // The selected flag is shown only when the stored type is recommend and the stored id
            // minus one equals this position, e.g. stored id 4 marks position 3.
            if (mBgSharedPreferences.getInt(WallpaperPickActivity.WALLPAPER_TYPE, 0) == WALLPAPER_TYPE_RECOMMEND) {
                if (mBgSharedPreferences.getInt(
                        WallpaperPickActivity.SELECT_WALLPAPER_SERVER_ID, 0) - 1 == position) {
                    selectedView.setVisibility(View.VISIBLE);
                }
            } else {
                selectedView.setVisibility(View.GONE);
            }
            return mLayouts[position];
        }

        // status: 1 downloading, 2 downloaded, 3 failed
        public void updateItemDownloadStatus(int position, int status) {
            // The bounds check drops the -1 position left by the gallery button and any position
            // outside the list.
            if (position < 0 || position >= mCount)
                return;
            if (status == 2) {
                // Rows are reached through the activity's current adapter, not through this
                // instance.
                mRecommendAdapter.mLayouts[position]
                        .findViewById(R.id.item_background_status).setVisibility(View.GONE);
            } else if (status == 3) {
                mRecommendAdapter.mLayouts[position]
                        .findViewById(R.id.item_background_loading).setVisibility(View.GONE);
                ((TextView) (mRecommendAdapter.mLayouts[position]
                        .findViewById(R.id.item_download_text))).setText(R.string.download);
                mRecommendAdapter.mLayouts[position]
                        .findViewById(R.id.item_background_loading).setVisibility(View.GONE);
                mRecommendAdapter.mLayouts[position]
                        .findViewById(R.id.item_background_status).setVisibility(View.VISIBLE);
            } else if (status == 1) {
                ((TextView) (mRecommendAdapter.mLayouts[position]
                        .findViewById(R.id.item_download_text))).setText(R.string.downloading);
                mRecommendAdapter.mLayouts[position]
                        .findViewById(R.id.item_background_loading).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * A downloaded wallpaper (status 2) opens a recommend preview with its server id; any other
     * status starts or guards a download of the same item.
     */
    private AdapterView.OnItemClickListener mRecommendItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
            mSelectPosition = position;
            // mInfo is replaced on every tap, and downloadWallpaper builds the Downloader from it.
            mInfo = WallpaperInfo.exportDB(WallpaperPickActivity.this, position + 1);
            if (mInfo.getDownloadStatus() == 2) {
                Intent intent = new Intent(WallpaperPickActivity.this,
                        WallpaperPreviewActivity.class).putExtra(WallpaperPreviewActivity.PREVIEW_TYPE,
                        WallpaperPreviewActivity.PREVIEW_TYPE_RECOMMEND)
                        .putExtra(WALLPAPER_SERVER_ID, position + 1);
                startActivityForResult(intent, REQUEST_RECOMMEND_PREVIEW);
                // The analytics event is recorded only when a preview opens, not when a download
                // starts.
                MobclickAgent.onEvent(WallpaperPickActivity.this,
                        "pick wallpaper");
            } else {
                downloadWallpaper();
            }
        }
    };

    @Override
    public void onDownloadCompleted(String name) {
        // Completion, progress and failure all use mInfo and mSelectPosition as they stand when
        // the callback runs.
        mInfo.updateWallpaperDownloadStatus(WallpaperPickActivity.this, 2);
        mRecommendAdapter.updateItemDownloadStatus(mSelectPosition, 2);
        Toast.makeText(WallpaperPickActivity.this,
                R.string.download_wallpaper_success,
                Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onDownloadProgressChanged(String name, long fileSize,
            long downloaded) {
        // Every progress report sets the row to downloading again: text downloading and the
        // loading view shown.
        mRecommendAdapter.updateItemDownloadStatus(mSelectPosition, 1);
    }

    @Override
    public void onDownloadFailed(String name, String error) {
        // Failure resets the row to the download prompt, stores status 3 and shows the error text
        // from the Downloader in a long toast.
        mRecommendAdapter.updateItemDownloadStatus(mSelectPosition, 3);
        mInfo.updateWallpaperDownloadStatus(WallpaperPickActivity.this, 3);
        Toast.makeText(
                WallpaperPickActivity.this,
                getString(R.string.download_wallpaper_failed, error),
                Toast.LENGTH_LONG).show();
    }
}
