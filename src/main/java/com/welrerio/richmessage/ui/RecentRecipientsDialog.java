/*
 * Shows up to four recent conversations as avatar buttons in a translucent dialog and opens the
 * tapped one after a selection animation. The constructor picks the window slide animation,
 * onCreate sizes the four button views and caches their children, and onStart refills them from
 * the recipient list each time the dialog is shown. Each avatar's tag carries the Intent for its
 * thread; onClick copies it into mIntent and starts a ViewSetAnimation whose end callback hides
 * the labels, dismisses the dialog and launches that Intent. onStop schedules mCleanup to drop the
 * images, and onStart cancels it if the dialog returns within 100 ms.
 */
package com.welrerio.richmessage.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrerio.richmessage.R;
import com.welrerio.richmessage.data.ContactList;
import com.welrerio.richmessage.util.ThemeManager;

import java.util.ArrayList;

public class RecentRecipientsDialog extends Dialog implements
        View.OnClickListener,
		ViewSetAnimation.ICallback {
    public static final int SLIDE_MODE_NO = 0;
    public static final int SLIDE_MODE_TO_LEFT = 1;
    public static final int SLIDE_MODE_TO_RIGHT = 2;
    public static float MIN_HORIZONTAL_DISTANCE = 0;
    public static final float MAX_SLIDING_POINT = 0.577f;
    public static final String TAG = "RecentRecipientsDialog";

    private static final int NUM_BUTTONS = 4;
    /**
     * Static, so the first dialog's onCreate computes both widths and every later instance in the
     * process reuses them; zero means not yet computed.
     */
    private static int ICON_WIDTH = 0;
    private static int ACATAR_WIDTH = 0;
    private ArrayList<ComposeMessageActivity.RecipientsInfo> mRecipientInfos;
    /**
     * These four arrays are indexed by button slot 0 to 3, and slot k in each refers to the same
     * button.
     */
    private final View mRecipientViews[] = new View[NUM_BUTTONS];
    private final ImageView mRecipientImageViews[] = new ImageView[NUM_BUTTONS];
    private final TextView mRecipientNameViews[] = new TextView[NUM_BUTTONS];
    private final TextView mUnreadCount[] = new TextView[NUM_BUTTONS];
    private Context mContext;
    private ThemeManager mThemeManager = null;
    private TextView mTitle;
    private Intent mIntent;
	private LinearLayout mR;
	
    private Handler mHandler = new Handler();
    /**
     * Clears the drawable and tag of every avatar, which also drops the Intent stored in the tag.
     */
    private Runnable mCleanup = new Runnable() {
        public void run() {
            // Clean up the contact photos.
            for (ImageView iv : mRecipientImageViews) {
                iv.setImageDrawable(null);
                iv.setTag(null);
            }
        }
    };

    public RecentRecipientsDialog(Context context, int slideMode,
            ArrayList<ComposeMessageActivity.RecipientsInfo> recipientsInfo) {
        super(context, R.style.Custom_Translucent_NoTitle);
        mContext = context;
        mRecipientInfos = recipientsInfo;
        getWindow().setBackgroundDrawableResource(R.color.transparent);
        // SLIDE_MODE_TO_LEFT selects SlideToLeftStyle; every other value, including SLIDE_MODE_NO
        // and unknown ones, uses SlideToRightStyle.
        switch (slideMode) {
            case SLIDE_MODE_TO_LEFT:
                getWindow().setWindowAnimations(R.style.SlideToLeftStyle);
                break;
            case SLIDE_MODE_TO_RIGHT:
            case SLIDE_MODE_NO:
            default:
                getWindow().setWindowAnimations(R.style.SlideToRightStyle);
                break;
        }
        
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (mThemeManager == null) {
            mThemeManager = ThemeManager.getInstance();
        }
        if (ICON_WIDTH == 0 || ACATAR_WIDTH == 0) {
            // The cast applies before the integer division: with 1080 at index 1, 1080 * 0.8 =
            // 864, / 2 = 432 for ICON_WIDTH, and ACATAR_WIDTH = (int) (432 / 2.6) = 166.
            ICON_WIDTH = (int) (MessageUtils.getPhoneHeightAndWidth(mContext)[1]*0.8)/2;
            ACATAR_WIDTH = (int) (ICON_WIDTH/2.6);
        }
        
        setContentView(R.layout.recent_recipients_dialog);
		mR = (LinearLayout) findViewById(R.id.recent_recipients);
        mR.setBackgroundDrawable(mThemeManager.getThemeDrawable("recent_recipients_dialog_bottom_bg"));
        mR.setPadding(0, MessageUtils.dp2Px(mContext, 15), 0, MessageUtils.dp2Px(mContext, 10));
        
        mTitle = (TextView) findViewById(R.id.title);
        mTitle.setTextColor(mThemeManager.getThemeColor("recipient_dialog_title_color"));
        mTitle.setBackgroundDrawable(mThemeManager.getThemeDrawable("recent_recipients_dialog_top_bg"));
        mTitle.setPadding(MessageUtils.dp2Px(mContext, 20), MessageUtils.dp2Px(mContext, 10), 0, MessageUtils.dp2Px(mContext, 10));
        

        // The layout must provide button0 to button3, each with avatar, name and unread-count
        // children, because the loop below dereferences all of them.
        mRecipientViews[0] = findViewById(R.id.button0);
        mRecipientViews[1] = findViewById(R.id.button1);
        mRecipientViews[2] = findViewById(R.id.button2);
        mRecipientViews[3] = findViewById(R.id.button3);

        for (int i = 0; i < NUM_BUTTONS; i++) {
            mRecipientViews[i].getLayoutParams().width = ICON_WIDTH;
            mRecipientImageViews[i] = (ImageView) mRecipientViews[i]
                    .findViewById(R.id.recent_recipient_avatar);
            mRecipientNameViews[i] = (TextView) mRecipientViews[i]
                    .findViewById(R.id.recent_recipient_name);
            mRecipientNameViews[i].setTextColor(mThemeManager.getThemeColor("recipient_dialog_color"));
            mUnreadCount[i] = (TextView) mRecipientViews[i].findViewById(R.id.avatar_unread_count);
        }

        // Only the avatar images are clickable, so onClick only has to match against this array.
        for (ImageView iv : mRecipientImageViews) {
            iv.setOnClickListener(this);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Restores the title, names and background that onViewsAnimationEnd hid or cleared, since
        // the same dialog can be shown again.
        mTitle.setVisibility(View.VISIBLE);
        for (TextView nameView : mRecipientNameViews) {
            nameView.setVisibility(View.VISIBLE);
        }
        mR.setBackgroundDrawable(mThemeManager.getThemeDrawable("recent_recipients_dialog_bottom_bg"));
        reloadButtons();
        // Cancels a cleanup still pending from the last onStop so it cannot clear the avatars and
        // Intents that reloadButtons just set.
        mHandler.removeCallbacks(mCleanup);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Release the avatar images shortly after the dialog is hidden.
        mHandler.postDelayed(mCleanup, 100);
    }

    /**
     * Matches the tapped view by identity and takes the Intent that reloadButtons stored in its
     * tag; clicks on any other view do nothing.
     */
    public void onClick(View v) {
        for (ImageView iv : mRecipientImageViews) {
            if (iv == v) {
                mIntent = (Intent) iv.getTag();
                startSelectedAnimation(iv);
                
                break;
            }
        }
    }

    /**
     * Fills slots in list order, skipping entries whose formatted names are empty, and stops after
     * four filled slots. For example, with six entries where the second has an empty name, slots 0
     * to 3 show entries 0, 2, 3 and 4.
     */
    private void reloadButtons() {
        int numRecipients = mRecipientInfos.size();
        int viewCount = 0;
        for (int i = 0; viewCount < NUM_BUTTONS && i < numRecipients; i++) {
            ContactList contactList = mRecipientInfos.get(i).mContactList;
            String number = contactList.formatNames("，");
            Drawable avatar = null;
            boolean isUniqueAndExistsInContacts = false;
            // Several contacts get the generic picture; a single contact uses its own avatar when
            // it has one, and that case alone gets the shadow frame below.
            if (contactList.size() > 1) {
                avatar = mThemeManager.getThemeDrawable("receiver_picture_normal");
            } else if (contactList.size() == 1) {
                Drawable image = contactList.getAvatar(null);
                if (image != null) {
                    avatar = image;
                    isUniqueAndExistsInContacts = true;
                } else {
                    if (contactList.get(0).existsInDatabase()) {
                        avatar = mThemeManager.getThemeDrawable("receiver_picture_normal");
                    } else {
                        avatar = mThemeManager.getThemeDrawable("receiver_picture_normal");
                    }
                }
            }

            // FLAG_ACTIVITY_CLEAR_TOP brings an existing ComposeMessageActivity in the task
            // forward, clearing the activities above it.
            Intent intent = new Intent(mContext, ComposeMessageActivity.class)
                    .putExtra("thread_id", mRecipientInfos.get(i).threadId)
                    .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            if (!TextUtils.isEmpty(number)) {
                if (mRecipientInfos.get(i).unreadCount > 0) {
                    mUnreadCount[viewCount].setText(mRecipientInfos.get(i).unreadCount+"");
                    mUnreadCount[viewCount].setVisibility(View.VISIBLE);
                } else {
                    mUnreadCount[viewCount].setVisibility(View.GONE);
                }
                // Treats the avatar as a BitmapDrawable and wraps a copy with corners rounded at
                // radius 8.
                Bitmap roundCornerAvatar = ((BitmapDrawable) avatar).getBitmap();
                roundCornerAvatar = MessageUtils.changeToRoundCorner(roundCornerAvatar, 8);
                BitmapDrawable bd = new BitmapDrawable(roundCornerAvatar);
                mRecipientImageViews[viewCount].setImageDrawable(bd);
                if (isUniqueAndExistsInContacts) {
                    mRecipientImageViews[viewCount].setPadding(3, 3, 3, 3);
                    mRecipientImageViews[viewCount].setBackgroundDrawable(mThemeManager.getThemeDrawable("receiver_picture_shadow"));
                }
                // Makes the avatar a square of side ACATAR_WIDTH inside its ICON_WIDTH-wide
                // button.
                mRecipientImageViews[viewCount].getLayoutParams().width = ACATAR_WIDTH;
                mRecipientImageViews[viewCount].getLayoutParams().height = ACATAR_WIDTH;
                mRecipientImageViews[viewCount].setTag(intent);
                mRecipientNameViews[viewCount].setText(number);
                mRecipientViews[viewCount].setVisibility(View.VISIBLE);
                viewCount++;
            }
        }

        // Hides the slots left unfilled so buttons from an earlier showing do not linger.
        while (viewCount < NUM_BUTTONS) {
            mRecipientViews[viewCount++].setVisibility(View.GONE);
        }
    }

    /**
     * Animates every avatar together, marking the tapped one as selected; this dialog receives the
     * callbacks, and 104 is the animation type passed through.
     */
    private void startSelectedAnimation(View selectView) {
        ArrayList<View> views = new ArrayList<View>();
        for (int i = 0; i < mRecipientImageViews.length; i++) {
            View avatarView = mRecipientImageViews[i];
            if (avatarView != null) {
                views.add(avatarView);
            }
        }

        if (views != null && views.size() > 0) {
            ViewSetAnimation anims = new ViewSetAnimation(mContext, this, 104, views);
            anims.setSelectedView(selectView);
            anims.start();
        }
    }

    /**
     * Starts the Intent chosen by the most recent onClick, and overrides the transition only when
     * the dialog's context is an Activity.
     */
    private void switchToActivity() {
        getContext().startActivity(mIntent);
        if (mContext instanceof Activity) {
            ((Activity) mContext).overridePendingTransition(R.anim.dync_out_to_left,
                    R.anim.dync_in_from_right);
        } else {
            Log.d("TAG", "RecentRecipientsDialog has not anim for switching activity");
        }
    }

	
	/**
	 * Hides the title, names and counts and clears the background so they do not show while the
	 * dialog closes, then dismisses before starting the conversation.
	 */
	public void onViewsAnimationEnd(int AnimsType, Animation  animation, View animView) {
		mTitle.setVisibility(View.INVISIBLE);
		
		for (int i = 0; i < mRecipientNameViews.length; i++) {	
			mRecipientNameViews[i].setVisibility(View.INVISIBLE);
		}
		for(int i = 0;i<mUnreadCount.length;i++)
        {
          mUnreadCount[i].setVisibility(View.INVISIBLE);
        }
		findViewById(R.id.recent_recipients).setBackgroundDrawable(null);	
		dismiss();
		switchToActivity();
	        
	}

	/**
	 * Left empty; only the end callback acts.
	 */
	public void onViewsAnimationStart(int AnimsType, Animation  animation, View animView) {


	}

	public void onViewsAnimationRepeat() {
	
	}
	
}
