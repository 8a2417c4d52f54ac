// Replaces FastBle (com.clj.fastble), which no registry here serves: what a write reports, piece by piece.
package com.clj.fastble.callback;

import com.clj.fastble.exception.BleException;

public interface BleWriteCallback {

    void onWriteSuccess(int current, int total, byte[] justWrite);

    void onWriteFailure(BleException exception);
}
