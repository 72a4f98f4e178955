/*
 * Keeps one process-wide cache of app settings, backed by the default SharedPreferences and
 * holding only the auto-update flag. On first use, getInstance builds the instance from the QApp
 * or QService context and loads the cache. getSpecificValue reads from the cache, while
 * insertDefaultValue and updateSettingValue write to preferences directly.
 */
package com.welrerio.qsc.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.welrerio.qsc.LogTag;
import com.welrerio.qsc.QApp;

import java.util.HashMap;

public final class SettingMgr {  
    
    private static final String TAG = "SettingMgr" ;
    
    public interface Keys{
        String AUTO_UPDATE = "auto_update_key";
    } 
    
    private static void log(String msg)
    {
        LogTag.log(TAG,msg);
    }
    
    /**
     * Created lazily by getInstance and kept in this static field for as long as the class stays
     * loaded.
     */
    private static SettingMgr sMe = null ; 
    
    public static final class SettingBean{  
        public static final int BOOLEAN_TYPE = 0X00 ; 
        
        public int type ;
        public Object value ; 
        SettingBean(int argType,Object argValue)
        {
            type = argType ; 
            value = argValue ; 
        }
        
        public String toString(){
            return "type:"+type+" value:"+value ; 
        }
    }
    
    private HashMap<String, SettingBean> mSettingMap ; 
    
    private Context mContext ; 
    
    /**
     * Rebuilds the map from preferences. A missing auto-update key is first written as true, so a
     * fresh install reads true, and the value is then cached as a BOOLEAN_TYPE bean.
     */
    private void refresh()
    {
        if(mSettingMap != null) mSettingMap.clear() ;else mSettingMap = new HashMap<String, SettingBean>() ; 
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        if(!prefs.contains(Keys.AUTO_UPDATE))
        { 
            insertDefaultValue(Keys.AUTO_UPDATE,true) ;
        }
        boolean result = prefs.getBoolean(Keys.AUTO_UPDATE, true);
        log("get setting value ["+Keys.AUTO_UPDATE+"] is:"+result);
        mSettingMap.put(Keys.AUTO_UPDATE, new SettingBean(SettingBean.BOOLEAN_TYPE, result)) ; 
    }
    
    private SettingMgr(Context context)
    {
        mContext = context ;
      
    }
    
    public static SettingMgr getInstance()
    {
        if(sMe == null)
        {
            Context context = null ;
            if(QApp.getInstance() != null)
                context = QApp.getInstance().getApplicationContext() ;
            if(context == null && QService.getInstance() != null)
                context = QService.getInstance().getApplicationContext() ;
            
            // When neither QApp nor QService has an instance, there is no context: the call throws
            // RuntimeException and sMe stays null, so a later call tries again.
            if(context == null) throw new RuntimeException("The context should not be null ") ;
            sMe = new SettingMgr(context) ; 
            sMe.refresh() ; 
        }
        return sMe ; 
    }

    public SettingMgr reset() {
        
        refresh() ; 
        
        return this ; 
    }

    /**
     * Returns the cached bean, or null for an unknown key. Values come from the last refresh, not
     * from current preferences.
     */
    public SettingBean getSpecificValue(String key) {
        if(mSettingMap != null)
        {
            SettingBean result = mSettingMap.get(key);
            log("getSpecificValue :"+key+" bean:"+result);
            if(result != null) return result ; 
        }
        
        return null ;
    }
    
    public void insertDefaultValue(String key,boolean value){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key,value) ;
        editor.commit(); 
    }

    /**
     * Writes only to preferences, so the cached bean keeps its old value until reset() reloads it.
     * A null value throws NullPointerException when it is unboxed for putBoolean.
     */
    public void updateSettingValue(String key, Boolean value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key,value) ;
        editor.commit(); 
    }

}
