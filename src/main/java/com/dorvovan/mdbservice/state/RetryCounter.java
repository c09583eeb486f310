/*
 * Keeps the shared age verification result and an active flag in one object that getInstance
 * builds lazily under a class lock. reset clears only the result and leaves active as it was.
 */
package com.dorvovan.mdbservice.state;

public class RetryCounter {
    private static volatile RetryCounter instance;

    public static RetryCounter getInstance() {
        if (instance == null) {
            synchronized (RetryCounter.class) {
                if (instance == null) {
                    instance = new RetryCounter();
                }
            }
        }
        return instance;
    }
    private int ageResult;
    private boolean active = false;

    /**
     * Public, so code can also build separate counters that share no state with the getInstance
     * object.
     */
    public RetryCounter() {

    }

    public void setActive(boolean active) { this.active = active; }
    public void setAgeResult(int ageResult) { this.ageResult = ageResult; }
    public int getAgeResult() { return ageResult; }

    public void reset() {
        this.ageResult = 0;
    }

    public boolean getActive() { return active; }
}
