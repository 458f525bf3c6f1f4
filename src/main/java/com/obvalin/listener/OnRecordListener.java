package com.obvalin.listener;

/**
 * Events of a RecordView recording session.
 */
public interface OnRecordListener {

    void onStart();

    void onCancel();

    /**
     * @param recordTime length of the recording in milliseconds
     */
    void onFinish(long recordTime);

    void onLessThanSecond();
}
