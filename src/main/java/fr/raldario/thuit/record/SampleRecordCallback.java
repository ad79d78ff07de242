package fr.raldario.thuit.record;

import androidx.annotation.Nullable;

/**
 * Told how the synchronization of a sample record ended.
 */
public interface SampleRecordCallback {

    void success(SampleRecord pSampleRecord);

    void fail(@Nullable Exception pException);
}
