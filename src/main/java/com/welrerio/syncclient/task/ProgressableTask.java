/*
 * Joins progress status reporting with task control in one type.
 */
package com.welrerio.syncclient.task;

public interface ProgressableTask extends Progressable, Taskable {

}
