/*
 * Records microphone audio to a 3GPP file with AMR-NB encoding, and plays back one message's audio
 * at a time, all through static shared state. Recording start and stop each run on a new thread
 * and take the sSync lock. They share one lazily created MediaRecorder, which is dropped after
 * every stop or failed start. A finished recording is announced by a RECORED_FINISH broadcast
 * carrying an isMaxSize extra. Playback needs setAudio before startAudio; stopAudio, also run when
 * playback completes, releases the player and puts the audio mode back to normal.
 */
package com.welrerio.richmessage.xmessage.walkietalkie;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;

import com.welrerio.richmessage.MmsConfig;
import com.welrerio.richmessage.ui.IPSettingsActivity;
import com.welrerio.richmessage.ui.MessageUtils;

import java.io.IOException;

/**
 *  WalkieTalkie audio record and play function.
 * 
 */

public class Walkietalkie {
    private static final String TAG = "Walkietalkie";
    
    public static final String PLAY_WT = "art.com.welrerio.action.walkietalkie.PLAY";
    public static final String RECORED_START = "art.com.welrerio.action.walkietalkie.RECORED_START";
    public static final String RECORED_FINISH = "art.com.welrerio.action.walkietalkie.RECORED_DONE";
    
    /**
     * Output path handed to the recorder when recording starts, so callers must set it before
     * startRecord.
     */
    public static String sRecordFileName = null;
    /**
     * Set true only after the recorder has started, and cleared when a stop succeeds or fails;
     * startRecord and stopRecord read it to skip redundant requests.
     */
    public static boolean sIsRecording = false;
    public static boolean sIsPlayingAudio = false;
    /**
     * Whole seconds of elapsedRealtime: 125400 ms is stored as 125. Reset to 0 when recording
     * stops.
     */
    public static long sRecordStartTime = 0;

    public static MediaRecorder sRecorder;
    /**
     * Held by both record runnables, so a start and a stop never run their recorder steps at the
     * same time.
     */
    private static final Object sSync = new Object();

    private static MediaPlayer sAudioPlayer;
    public static long sPlayingMsgId;
    private static AudioManager sAudioManager;
    /**
     * Receives onStopAudio at the next startAudio, so the listener that was replaced learns that
     * its playback ended.
     */
    private static AudioStatusListener sPreviousListener;
    private static AudioStatusListener sCurrentListener;

    /**
     * Attached to every player that setAudio builds, so playback that reaches its end gets the
     * same teardown as an explicit stopAudio.
     */
    private static MediaPlayer.OnCompletionListener sListener =
        new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
              stopAudio();
            }
       };

    public interface AudioStatusListener {
        public void onStartAudio();
        public void onStopAudio();
    }

    /**
     * Calling this with A and then B leaves A as the previous listener and B as the current one.
     */
    public static void setAudioListener(AudioStatusListener listener){
        sPreviousListener = sCurrentListener;
        sCurrentListener = listener;
    }

    public static void clearAudioListener(){
        sCurrentListener = null;
        sPreviousListener = null;
    }

    /**
     * Synchronized on the class monitor, not on sSync.
     */
    public static synchronized MediaRecorder getRecorder(){
        if(sRecorder == null) {
            sRecorder = new MediaRecorder();
        }
        return sRecorder;
    }
    
    /**
     * Releases the old recorder before replacing it; passing null leaves no recorder, so the next
     * getRecorder call builds a fresh one.
     */
    private static void setRecorder(MediaRecorder rc){
        if(sRecorder != null){
            sRecorder.release();
        }
        sRecorder = rc;
    }

    /**
     * The runnable checks sIsRecording again under sSync, because two calls can both pass this
     * check before either recording starts.
     */
    public static void startRecord(Context context){
        if(!sIsRecording){
            new Thread(new StartRecordRunnable(context)).start();
        }
    }

    /**
     * isSizeLimited is passed on as the isMaxSize extra of the finish broadcast.
     */
    public static void stopRecord(Context context, boolean isSizeLimited){
        if(sIsRecording){
            new Thread(new StopRecordRunnable(context, isSizeLimited)).start();
        }
    }
    
    /**
     * Set a audio file to play, The file type is Uri.
     * @param audio  - The file to play.
     * @param msgId -  The WalkieTalkien message id.
     */
     public static synchronized void setAudio(Context context, Uri audio, long msgId) {
         // Throws before any state changes, so a rejected call leaves the current player and
         // message id untouched.
         if (audio == null) {
             throw new IllegalArgumentException("Audio URI may not be null.");
         }
     
         sPlayingMsgId = msgId;
         // Fetched once from the first context given and reused later by stopAudio and
         // restartAudio.
         if (sAudioManager == null) {
             sAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
         }
     
         // In voice mode VOICE_MODE_HANDSET, switch the audio mode to MODE_IN_CALL
         int voiceMode = MessageUtils.getVoiceMode(context);
         // The mode is switched before the player is built; if prepare fails, the catch below sets
         // it back to MODE_NORMAL.
         if (IPSettingsActivity.VOICE_MODE_HANDSET == voiceMode) {
             sAudioManager.setMode(AudioManager.MODE_IN_CALL);
         }
     
         // The earlier player is released without calling stopAudio, so listeners get no stop
         // event for it.
         if (sAudioPlayer != null) {
             sAudioPlayer.reset();
             sAudioPlayer.release();
             sAudioPlayer = null;
         }
     
         try {
             sAudioPlayer = new MediaPlayer();
             sAudioPlayer.setOnCompletionListener(sListener);
             sAudioPlayer.setDataSource(context, audio);
             // prepare is synchronous, so the player is ready for startAudio on return. After an
             // IOException the player is null, and startAudio does nothing.
             sAudioPlayer.prepare();
         } catch (IOException e) {
             Log.e(TAG, "Unexpected IOException.", e);
             sAudioPlayer.release();
             sAudioPlayer = null;
             if (IPSettingsActivity.VOICE_MODE_HANDSET == voiceMode) {
                 sAudioManager.setMode(AudioManager.MODE_NORMAL);
             }
         }
     }

    /**
     * Does nothing unless setAudio prepared a player. The previous listener hears onStopAudio
     * before the current one hears onStartAudio.
     */
    public static synchronized void startAudio() {
        if (sAudioPlayer != null) {
            sIsPlayingAudio = true;
            sAudioPlayer.start();
            if(null != sPreviousListener)
                sPreviousListener.onStopAudio();
            if(null != sCurrentListener)
		    sCurrentListener.onStartAudio();
        }
    }

    public static synchronized void stopAudio() {
        if (sAudioPlayer != null) {
            sIsPlayingAudio = false;
            // Resets the mode to normal whatever voice mode is set.
            sAudioManager.setMode(AudioManager.MODE_NORMAL);
            sAudioPlayer.stop();
            sAudioPlayer.release();
            sAudioPlayer = null;
            if(null != sCurrentListener)
		    sCurrentListener.onStopAudio();
        }
    }
    
    /**
     * Pauses, applies the current voice mode, then resumes, so a changed voice-mode setting takes
     * effect without losing the playback position.
     */
    public static synchronized void restartAudio(Context context){
        if(null != sAudioPlayer){
            sAudioPlayer.pause();
            int voiceMode = MessageUtils.getVoiceMode(context);
            if (IPSettingsActivity.VOICE_MODE_HANDSET == voiceMode) {
                sAudioManager.setMode(AudioManager.MODE_IN_CALL);
                }else
                sAudioManager.setMode(AudioManager.MODE_NORMAL);
            sAudioPlayer.start();
        }    
    }

    static class StartRecordRunnable implements Runnable{
        Context mContext;

        public StartRecordRunnable(Context context){
            mContext = context;
        }
        
        public void run(){
            MediaRecorder recorder;
            synchronized(sSync){                
                // Checked again under the lock because startRecord's check runs outside it.
                if (sIsRecording) {
                    return;
                }
                recorder = getRecorder();
                try{
                    // MediaRecorder accepts these calls only in this order: source, format,
                    // encoder, output file, limits, prepare, start.
                    recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                    recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                    recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                    recorder.setOutputFile(sRecordFileName);
                    // When this size cap is reached, the info listener below requests a stop with
                    // isSizeLimited set to true.
                    recorder.setMaxFileSize(MmsConfig.getMaxXMessageSize());
                    recorder.prepare();
                    recorder.start();
                    recorder.setOnInfoListener(new MediaRecorder.OnInfoListener(){
                        @Override
                        public void onInfo(MediaRecorder mr, int what, int extra){
                            switch(what){
                                case MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED:
                                case MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED:
                                    // Both cases fall through to the same stop call.
                                    stopRecord(mContext, true);
                            }            
                        }
                    });
                    sIsRecording = true;
                    sRecordStartTime = SystemClock.elapsedRealtime() / 1000;
                } catch(RuntimeException exception){
                    Log.e(TAG, "fail to start record:" + exception);
                    setRecorder(null);
                } catch(IOException exception){
                    Log.e(TAG, "fail to start record:" + exception);
                    setRecorder(null);
                }
            }
        }
    }

    private static class StopRecordRunnable implements Runnable{
        Context mContext;
        boolean mIsMaxSize = false;
        public StopRecordRunnable(Context context, boolean isLimitedSize){
            mContext = context;
            mIsMaxSize = isLimitedSize;
        }

        public void run(){
            // Taken outside the lock. If no recorder exists, getRecorder makes a new unstarted
            // one; stop on that throws IllegalStateException, and the catch branch resets the
            // state.
            MediaRecorder recorder = getRecorder();
            synchronized(sSync){
                try{
                    recorder.stop();
                    setRecorder(null);
                    sIsRecording = false;
                    Log.d(TAG, "mRecordFileName=  " +sRecordFileName);
                    // Sent only after a successful stop; the failure branch resets the state
                    // without broadcasting.
                    Intent intent = new Intent(RECORED_FINISH);
                    intent.putExtra("isMaxSize", mIsMaxSize);
                    mContext.sendBroadcast(intent);
                    sRecordStartTime = 0;
                }catch(RuntimeException exception){
                    setRecorder(null);
                    sIsRecording =false;
                    sRecordStartTime = 0;
                }
            }
        }
    }
}
