// Replaces FastBle (com.clj.fastble), which no registry here serves: what a notification subscription reports.
package com.clj.fastble.callback;

import com.clj.fastble.exception.BleException;

public interface BleNotifyCallback {

    void onNotifySuccess();

    void onNotifyFailure(BleException exception);

    void onCharacteristicChanged(byte[] data);
}
