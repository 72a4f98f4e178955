/*
 * Contract for weight strategies: a type code from the constants below, plus a value built from
 * either the stored or the given contact count and date.
 */
package com.welrerio.qsc.strategy;

public interface IStrategy {

    public static final int STRATEGY_TYPE_NORMAL = 1;

    public static final int STRATEGY_TYPE_SPOT_TIME = 2;

    public static final int STRATEGY_TYPE_SPOT_TIMES = 3;

    public static final int STRATEGY_TYPE_NOTHING = 4;

    public void setValue(int times, long date);

    public int getStrategyType();

    public int buildStrategyValue();

    public int buildStrategyValue(int times, long date);

}
