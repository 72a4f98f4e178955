package com.welrerio.search.util;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * Keeps the indexer off a busy CPU. activateCPUThread starts a sampler that reads the CPU load
 * from /proc/stat once a second for a while; waitForCPUReady waits while that load is high.
 */
public class CPUManager {

    private static final int BUSY_PERCENT = 80;
    private static final long SAMPLE_INTERVAL = 1000;
    private static final int SAMPLES_PER_ACTIVATION = 60;
    private static final int MAX_WAIT_ROUNDS = 5;

    private static CPUManager _instance;

    private volatile int _load = 0;
    private Thread _sampler;
    private long _lastTotal = 0;
    private long _lastIdle = 0;

    private CPUManager() {
    }

    public static synchronized CPUManager getInstance() {
        if (_instance == null) {
            _instance = new CPUManager();
        }
        return _instance;
    }

    public synchronized void activateCPUThread() {
        if (_sampler != null && _sampler.isAlive()) {
            return;
        }
        _sampler = new Thread("CPUManager") {
            @Override
            public void run() {
                try {
                    for (int i = 0; i < SAMPLES_PER_ACTIVATION; i++) {
                        _load = sample();
                        Thread.sleep(SAMPLE_INTERVAL);
                    }
                } catch (InterruptedException e) {
                    // stop sampling
                }
                _load = 0;
            }
        };
        _sampler.setDaemon(true);
        _sampler.start();
    }

    /**
     * Returns once the sampled load is below BUSY_PERCENT, or after MAX_WAIT_ROUNDS seconds.
     */
    public void waitForCPUReady() throws InterruptedException {
        for (int i = 0; i < MAX_WAIT_ROUNDS && _load >= BUSY_PERCENT; i++) {
            Thread.sleep(SAMPLE_INTERVAL);
        }
    }

    /**
     * Busy share of the CPU since the previous sample, in percent; 0 when /proc/stat can't be
     * read.
     */
    private int sample() {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/stat"));
            String[] cols = reader.readLine().trim().split("\\s+");
            long total = 0;
            for (int i = 1; i < cols.length; i++) {
                total += Long.parseLong(cols[i]);
            }
            long idle = Long.parseLong(cols[4]);
            long dTotal = total - _lastTotal;
            long dIdle = idle - _lastIdle;
            _lastTotal = total;
            _lastIdle = idle;
            return dTotal <= 0 ? 0 : (int) (100 * (dTotal - dIdle) / dTotal);
        } catch (Exception e) {
            return 0;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    // ignored
                }
            }
        }
    }
}
