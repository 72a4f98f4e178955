/*
 * Abstract base of the strategies StrategyMgr holds. It stores the count and date a weight is
 * built from, which setValue overwrites, and declares the weight builders and the decay rate
 * between two contact times.
 */
package com.welrerio.qsc.strategy;

import com.welrerio.qsc.LogTag;
import com.welrerio.qsc.utils.QUtils;

public abstract class Strategy {
    protected static final int STRATEGY_TYPE_NORMAL = 0;

    protected static void log(String str) {
        LogTag.log(Strategy.class.getSimpleName(), str);
    }

    protected static final int DAY_MASK = 0xffff;

    protected int mTimes;
    protected long mDate;

    Strategy(int times, long date) {
        mTimes = times;
        mDate = date;
    }

    public void setValue(int times, long date) {
        mTimes = times;
        mDate = date;
    }

    protected int getJulianDay() {
        return QUtils.getJulianDay(mDate);
    }

    abstract public int getStrategyType();

    abstract public int buildStrategyValue();

    abstract public int buildStrategyValue(int times, long date);

    public abstract float getReductionRate(Long lastTimeContacted,
            Long referenceTime);
}
