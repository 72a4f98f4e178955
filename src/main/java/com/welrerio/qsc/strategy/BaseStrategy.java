/*
 * Abstract IStrategy base that keeps the contact count and date a strategy value is built from;
 * setValue overwrites both, and getJulianDay converts the stored date with QUtils for subclasses.
 */
package com.welrerio.qsc.strategy;

import com.welrerio.qsc.utils.QUtils;

public abstract class BaseStrategy  implements IStrategy{
    protected static final int DAY_MASK = 0xffff;

    protected int mTimes;
    protected long mDate;

    BaseStrategy(int times,long date) {
        mTimes = times;
        mDate = date;
    }


    @Override
    public void setValue(int times, long date) {
        mTimes = times;
        mDate = date;
    }

    protected int getJulianDay() {
        return QUtils.getJulianDay(mDate);
    }

    @Override
    abstract public int getStrategyType();

    @Override
    abstract public int buildStrategyValue();

    @Override
    abstract public int buildStrategyValue(int times, long date);


}
