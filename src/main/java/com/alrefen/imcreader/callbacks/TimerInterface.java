/*
 * Declares two hooks, runBuildCode and runResumeCode, for implementers to run.
 */
package com.alrefen.imcreader.callbacks;

public interface TimerInterface {
    void runBuildCode();
    void runResumeCode();

}
