/*
 * Lets the user pick a message theme from a one-row strip of icons and shows preview images for
 * the highlighted theme. Theme package names come from a content provider into mThemeList, and the
 * stored current theme sets the starting index. That index, mSelectedSkinIndex, is shared by the
 * icon grid, the preview grid and the menu handler. onCreate must run initThemeList and
 * initPreference before building the grids, because both grids read the list and the index.
 * Confirming a different theme does one of three things: it stores the theme and ends the process,
 * it installs a plugin that is already downloaded, or it asks the user to download one.
 */
package com.welrerio.richmessage.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.welrerio.richmessage.R;
import com.welrerio.richmessage.plugin.Constant;
import com.welrerio.richmessage.plugin.PluginInfo;
import com.welrerio.richmessage.plugin.PluginUtils;
import com.welrerio.richmessage.util.ThemeManager;
import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class ThemeSelectActivity extends Activity{
	private final  String BLACK_SKIN_PACKAGE_NAME="com.welrerio.richmessage.skin.Black";
	
	/**
	 * Theme package names in provider order; positions here are the indexes used by both grids,
	 * the preview lookup and the menu handler.
	 */
	private ArrayList<String> mThemeList=new ArrayList<String>();
	private GridView mIconGrid;
	private GridView mPreviewGrid;
 
	/**
	 * Index into mThemeList of the highlighted theme; it stays 0 until initPreference maps the
	 * stored theme to a position.
	 */
	private int mSelectedSkinIndex = 0;
	private static final String TAG = "SkinSelectActivity";
	private ThemeManager mThemeManager = ThemeManager.getInstance();
	protected void onCreate(Bundle icicle) {
        // setTheme only takes effect on this window if it is called before super.onCreate and
        // setContentView; for the black theme the activity's declared theme stays.
        if(!mThemeManager.isBlackTheme(this)) {
            setTheme(R.style.MmsThemeWithActionBarOptions);
        }
		super.onCreate(icicle);
		 
		getWindow().setWindowAnimations(R.style.LeftRightAnimationActivityStyle);
		getWindow().setBackgroundDrawable(mThemeManager.getThemeDrawable("activity_background"));
		setContentView(R.layout.skin_select_activity);

		ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setBackgroundDrawable(mThemeManager.getThemeDrawable("action_bar_item_background"));
		// Order matters: the list and the index must exist before initIconGrid and initPreviewGrid
		// read them, and initPreviewGrid also uses mIconGrid.
		initThemeList();
		initPreference();
		initIconGrid();
		initPreviewGrid();
	}
	private void initThemeList(){
		// Each row's name column holds a theme package. A null cursor leaves the list empty, and a
		// row without that column throws.
		Cursor c=getContentResolver().query(Uri.parse("content://com.welrerio.richmessage.theme/list"), null, null, null, null);
		if(c!=null){
			while(c.moveToNext()){
				mThemeList.add(c.getString(c.getColumnIndexOrThrow("name")));
			}
		}
		if (c != null) {
			c.close();
		}
	}
	/**
	 * Turns the stored theme package into a position in mThemeList, first writing the default
	 * package if nothing is stored.
	 */
	private void initPreference() {
		final SharedPreferences sp = getSharedPreferences("com.welrerio.richmessage.theme", MODE_PRIVATE);
		String currentTheme = sp.getString("now_theme_is", "");
		// Fall back to the default theme when no theme has been stored yet
		if (TextUtils.isEmpty(currentTheme)) {
			sp.edit().putString("now_theme_is", "com.welrerio.richmessage").commit();
			currentTheme = sp.getString("now_theme_is", "");
		}
		// A stored package that is not among the listed themes selects the first entry.
		mSelectedSkinIndex=Math.max(0, mThemeList.indexOf(currentTheme));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.ok_options_menu, menu);
		
		// The done icon comes from the active theme, not from the menu resource.
		menu.findItem(R.id.options_menu_ok).setIcon(mThemeManager.getThemeDrawable("theme_pick_done"));
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Confirming the theme that is already stored just closes the screen; any other choice
		// goes through the storage and plugin checks.
		if (item.getItemId() == R.id.options_menu_ok) {
			if (isThemeInstalled(mSelectedSkinIndex)) {
				finish();
				return true;
			}
			handleThemeChangeClick(getThemePackage(mSelectedSkinIndex));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
/**
 * Throws if index is outside mThemeList, for example index 0 when the provider returned no rows.
 */
private String getThemePackage(int index){
	return mThemeList.get(index);
}
	@Override
	public void onResume() {
		super.onResume();
		// Rebuilds the icon adapter from the existing mThemeList and reapplies mSelectedSkinIndex
		// each time the screen returns to the foreground.
		initIconGrid();
	}

	private void initIconGrid() {
		mIconGrid = (GridView) findViewById(R.id.icon_grid);
		SkinSelectAdapter iconAdapter = new SkinSelectAdapter(this, getIcons(), R.layout.skin_icon_item);
		mIconGrid.setAdapter(iconAdapter);
		// The grid width covers every icon plus its spacing, so all icons fit in one row; for
		// example 5 icons at 60px with 10px spacing give 5 * 70 = 350px.
		int itemWidth = (int) getResources().getDimension(R.dimen.padding_width_theme);
		int itemHoriSpace = (int) getResources().getDimension(R.dimen.padding_horizen_theme);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(iconAdapter.getCount()
				 * (itemWidth+itemHoriSpace), LinearLayout.LayoutParams.WRAP_CONTENT);
		mIconGrid.setLayoutParams(params);

		 
		mIconGrid.setSelector(mThemeManager.getThemeDrawable("selector"));
		mIconGrid.setColumnWidth(itemWidth);
		
		mIconGrid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);

		// One column per icon keeps the grid to a single row.
		mIconGrid.setNumColumns(iconAdapter.getCount());
		mIconGrid.setSelection(mSelectedSkinIndex);
		mIconGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Clicking the current icon again does nothing. A new choice swaps the previews,
				// and invalidateViews redraws each icon so getView moves the pointer marker.
				if (mSelectedSkinIndex != position) {
					mSelectedSkinIndex = position;
					changePreview(mSelectedSkinIndex);
					mIconGrid.invalidateViews();
				}
			}
		});
	}

	/**
	 * Shows a list of drawables by position with the given item layout; the same class backs both
	 * the icon grid and the preview grid.
	 */
	private class SkinSelectAdapter extends BaseAdapter {
		Context mContext;
		int mItemLayoutRes;

		ArrayList<Drawable> mDrawArray;

		public SkinSelectAdapter(Context context, ArrayList<Drawable> draws, int itemLayoutRes) {
			super();
			mContext = context;
			mItemLayoutRes = itemLayoutRes;
			mDrawArray = draws;
		}

		@Override
		public int getCount() {
			return mDrawArray.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View retView;
			// Reuses a recycled view when the grid supplies one, otherwise inflates the item
			// layout.
			if (null == convertView) {
				LayoutInflater inflater = LayoutInflater.from(mContext);
				retView = inflater.inflate(mItemLayoutRes, null);
			} else {
				retView = convertView;
			}
			if (position >= 0 && position < mDrawArray.size()) {
				ImageView iv = (ImageView) retView.findViewById(R.id.icon);
				iv.setImageDrawable(mDrawArray.get(position));
			}

			// Only icon items carry the skin_pointer view. It is visible at the selected position
			// and INVISIBLE elsewhere, so it still takes up its space.
			if (R.layout.skin_icon_item == mItemLayoutRes) {
				if (mSelectedSkinIndex == position) {
					retView.findViewById(R.id.skin_pointer).setVisibility(View.VISIBLE);
				} else {
					retView.findViewById(R.id.skin_pointer).setVisibility(View.INVISIBLE);
				}
			}
			return retView;
		}
	}

	/**
	 * Positions 0 and 1 are the bundled default and black icons, and each other listed theme adds
	 * the app_icon from its own package. Because positions are read back as mThemeList indexes,
	 * this order matches only when the provider lists the default and black packages first.
	 */
	private ArrayList<Drawable> getIcons() {
		ArrayList<Drawable> list = new ArrayList<Drawable>();
		list.add(getResources().getDrawable(R.drawable.app_icon));
		list.add(getResources().getDrawable(R.drawable.app_icon_black));
		for(String s:mThemeList){
			if(!isDefaultOrBlackTheme(s)){
				list.add(mThemeManager.getDrawableFromPkgAndName(s, "app_icon"));
			}
		}
		return list;
	}
	private boolean isDefaultOrBlackTheme(String pkg){
		return pkg.equals(BLACK_SKIN_PACKAGE_NAME)||pkg.equals("com.welrerio.richmessage");
	}

	/**
	 * Rebuilds the preview grid for the theme at index as a single row of fixed-width images.
	 */
	private void changePreview(int index) {
		mPreviewGrid.setAdapter(null);

		SkinSelectAdapter previewAdapter = new SkinSelectAdapter(this, getPreviewArr(index), R.layout.skin_preview_item);
		mPreviewGrid.setAdapter(previewAdapter);
		mPreviewGrid.setNumColumns(previewAdapter.getCount());
		
		// Each preview is 40% of the second value returned by MessageUtils.getPhoneHeightAndWidth;
		// for example 1080 gives 432px, and three previews with 10px spacing need 3 * 442 =
		// 1326px.
		float itemWidth = MessageUtils.getPhoneHeightAndWidth(this)[1]*.4f;
		float itemHoriSpace = getResources().getDimension(R.dimen.padding_horizen_theme);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int)(previewAdapter.getCount()
				 * (itemWidth+itemHoriSpace)), LinearLayout.LayoutParams.WRAP_CONTENT);
		mPreviewGrid.setLayoutParams(params);
		
		mPreviewGrid.setColumnWidth((int)itemWidth);
		mPreviewGrid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		mPreviewGrid.setNumColumns(previewAdapter.getCount());
		int pad=findViewById(R.id.linear).getPaddingBottom();
		Log.d("lin", "pad  "+MessageUtils.dp2Px(this, pad));
	}

	/**
	 * Indexes 0 and 1 use three bundled previews each; any other index loads four images, preview1
	 * to preview4, from that theme's package.
	 */
	private ArrayList<Drawable> getPreviewArr(int index) {
		ArrayList<Drawable> d = new ArrayList<Drawable>();
		if(index==0){
			d.add(getResources().getDrawable(R.drawable.preview1));
			d.add(getResources().getDrawable(R.drawable.preview2));
			d.add(getResources().getDrawable(R.drawable.preview3));
		}else if(index==1){
			d.add(getResources().getDrawable(R.drawable.preview_black1));
			d.add(getResources().getDrawable(R.drawable.preview_black2));
			d.add(getResources().getDrawable(R.drawable.preview_black3));
		}
		else{
			d.add(mThemeManager.getDrawableFromPkgAndName(getThemePackage(index), "preview1"));
			d.add(mThemeManager.getDrawableFromPkgAndName(getThemePackage(index), "preview2"));
			d.add(mThemeManager.getDrawableFromPkgAndName(getThemePackage(index), "preview3"));
			d.add(mThemeManager.getDrawableFromPkgAndName(getThemePackage(index), "preview4"));
		}
		return d;
	}

	private void initPreviewGrid() {
		mPreviewGrid = (GridView) findViewById(R.id.preview_grid);
		// mIconGrid must already exist here, so this runs after initIconGrid.
		mIconGrid.setSelection(mSelectedSkinIndex);
		changePreview(mSelectedSkinIndex);
	}

	public void onThemeChanged(String newThemePackageName) {
		final SharedPreferences sp = getSharedPreferences("com.welrerio.richmessage.theme", MODE_PRIVATE);

		SharedPreferences.Editor editor = sp.edit();
		editor.putString("now_theme_is", newThemePackageName);
		// commit writes synchronously, so the new theme is saved before System.exit ends the
		// process.
		editor.commit();
		
		if(newThemePackageName!=""){
			Runnable exit=new Runnable() {
				@Override
				public void run() {
					System.exit(0);
				}
			};
			exit.run();
		}
	}

	private String getCurrentThemeName() {
		// Falls back to the same default package that initPreference writes when nothing is
		// stored.
		return getSharedPreferences("com.welrerio.richmessage.theme", MODE_PRIVATE).getString("now_theme_is", "com.welrerio.richmessage");
	}

	private boolean isThemeInstalled(int selectTheme) {
		return getCurrentThemeName().equals(getThemePackage(selectTheme));
	}

	public boolean appIsInstalled(Context context, String pageName) {
		try {
			// True only when the package manager resolves the name; a lookup failure gives false.
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(pageName, 0);
			if (packageInfo.packageName.equals(pageName)) {
				return true;
			} else {
				return false;
			}
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * @param cmd
	 *            the command to execute
	 * @return the error output, a newline and the standard output of the command
	 */
	public static String exec(String[] cmd) {
		// The result stays empty if starting or reading the process fails, because every exception
		// is only printed.
		String result = "";
		ProcessBuilder processBuilder = new ProcessBuilder(cmd);
		Process process = null;
		InputStream errIs = null;
		InputStream inIs = null;
		try {
			int read = -1;
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			process = processBuilder.start();
			inIs = process.getInputStream();
			final InputStream outIs = inIs;
			final ByteArrayOutputStream outBaos = new ByteArrayOutputStream();
			// Standard output is drained on a second thread while this thread drains standard
			// error, so neither pipe can fill up and stall the process.
			Thread outReader = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						int b;
						while ((b = outIs.read()) != -1) {
							outBaos.write(b);
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			});
			outReader.start();
			errIs = process.getErrorStream();
			while ((read = errIs.read()) != -1) {
				baos.write(read);
			}
			baos.write('\n');
			// join waits until standard output reaches end of stream, so its bytes are complete
			// before they are appended after the newline.
			outReader.join();
			outBaos.writeTo(baos);
			byte[] data = baos.toByteArray();
			result = new String(data);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (errIs != null) {
					errIs.close();
				}
				if (inIs != null) {
					inIs.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			// destroy runs on every path, after both streams are closed.
			if (process != null) {
				process.destroy();
			}
		}
		return result;
	}
	private void handleThemeChangeClick(String pkg) {
		// External storage is checked first, so without it no theme is applied, installed or
		// downloaded.
		if (!MessageUtils.hasSDCard()) {
			Toast.makeText(this, R.string.no_external_storage, Toast.LENGTH_SHORT).show();
			return;
		}
		if ("com.welrerio.richmessage".equals(pkg)) {
			// The analytics event is sent before onThemeChanged because that call ends the
			// process.
			MobclickAgent.onEvent(this, "change_theme_count", pkg);
			onThemeChanged(pkg);
			return;
		}
		PluginInfo info = PluginInfo.exportDB(this, pkg);
		if (info == null) {
			Toast.makeText(this, R.string.unknown_issue, Toast.LENGTH_SHORT).show();
			return;
		}
		// A status of 1 applies the theme at once. A downloaded file of the expected size is
		// installed, and in any other case the user is prompted to download into
		// Constant.PLUGIN_SAVE_PATH.
		if (info.getStatus()==1) {
			MobclickAgent.onEvent(this, "change_theme_count", pkg);
			onThemeChanged(pkg);
		} else if (PluginUtils.isPluginDownloaded(this, Constant.PLUGIN_SAVE_PATH + info.getFileName(), info.getSize())) {
			showMessage(getString(R.string.wait_to_install_plugin));
			PluginUtils.installdownloadPlugin(this, Constant.PLUGIN_SAVE_PATH + info.getFileName());
		} else {
			PluginUtils.notifyUserToDownload(this, info, Constant.PLUGIN_SAVE_PATH);
		}
	}

	private void showMessage(String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

}
