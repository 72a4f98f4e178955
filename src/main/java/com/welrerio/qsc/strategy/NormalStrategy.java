/*
 * Default weight strategy, the one StrategyMgr creates: turns a contact count and a date into an
 * integer weight, and gives the fraction by which a count should decay over the days between two
 * contacts.
 */
package com.welrerio.qsc.strategy;

import com.welrerio.qsc.utils.QUtils;

public final class NormalStrategy extends Strategy {
    private static final int TIMES_FACTOR = 2;
    private static final int LAST_CONTACT_TIME_FACTOR = 160;
    private static final int MONTH_DAY = 30;

    public NormalStrategy() {
        super(0, 0);
    }

    @Override
    public int getStrategyType() {
        // Resolves to Strategy's protected constant, 0, because this class extends Strategy.
        return STRATEGY_TYPE_NORMAL;
    }

    @Override
    public int buildStrategyValue() {
        int weight = 0;
        // The weight is 100 times the length of the vector (x/100, y/100), divided as ints, where
        // x is the masked day plus 160 and y is the masked day plus twice the count: day 180 with
        // 10 contacts gives x 340 and y 200, so sqrt(9 + 4) * 100 = 360.
        int x = getJulianDay() & DAY_MASK;
        log("getJulianDay is : " + x);
        int y = mTimes * TIMES_FACTOR + x;
        x += LAST_CONTACT_TIME_FACTOR;
        if (x != 0 || y != 0) {
            double delta_x = x / 100, delta_y = y / 100;
            weight = (int) (Math.sqrt(delta_x * delta_x + delta_y * delta_y) * 100);
        }
        return weight;
    }

    @Override
    public int buildStrategyValue(int times, long date) {
        setValue(times, date);
        final int value = buildStrategyValue();
        log("The buildStrategyValue  is :" + value + " with times:" + times
                + " date :" + date);
        return value;
    }

    /*
     * the return value is the percentage, 45%,will be 0.45
     */
    @Override
    public float getReductionRate(Long lastTimeContacted, Long referenceTime) {
        float reduction = 0;
        int currentDay = 0;
        // A non-positive reference time means the current time is used.
        if (referenceTime > 0) {
            currentDay = QUtils.getJulianDay(referenceTime);
        } else {
            currentDay = QUtils.getJulianDay(System.currentTimeMillis());
        }
        final int preDay = QUtils.getJulianDay(lastTimeContacted);
        log(" current Day is :" + currentDay + " preDay is :" + preDay);
        final float day = (currentDay - preDay);

        // A negative gap falls into the first branch and is clamped to 0 below; for example, 45
        // days give 25, 75 give 60 and 180 give 86, each then divided by 100.
        if (day < 0 || (day >= 0 && day <= MONTH_DAY)) {
            reduction = day / 3;
        } else if (day > 30 && day <= 60) {
            reduction = day - 20;
        } else if (day > 60 && day <= 60 + 30) {
            reduction = 4 * (day - 60) / 3 + 40;
        } else if (day > 90 && day <= 360) {
            reduction = 18 * (day - 90) / 270 + 80;
        } else if (day > 360 && day <= 720) {
            reduction = 99;
        } else {
            reduction = 100;
        }

        if (reduction < 0) {
            reduction = 0;
        }

        float percent = reduction / 100;
        if (percent < 0 || percent > 1) {
            percent = 1;
        }
        return percent;
    }
}
