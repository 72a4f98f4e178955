/*
 * Creates a single manager on the first getInstance() call, holding one NormalStrategy;
 * getDefaultStrategy() returns that shared instance, so each caller's buildStrategyValue
 * overwrites the same stored count and date.
 */
package com.welrerio.qsc.strategy;

import java.util.ArrayList;

public class StrategyMgr {

    private ArrayList<Strategy> mStrategyList;

    private static StrategyMgr sInstance = null;

    public static StrategyMgr getInstance() {
        if (sInstance == null) {
            sInstance = new StrategyMgr();
            sInstance.init();
        }
        return sInstance;
    }

    public Strategy getDefaultStrategy() {
        Strategy str = null;
        if (mStrategyList != null && mStrategyList.size() > 0) {
            str = mStrategyList.get(0);
        }
        return str;
    }

    private void init() {
        mStrategyList = new ArrayList<Strategy>();

        mStrategyList.add(new NormalStrategy());
    }
}
