// Replaces FastBle (com.clj.fastble), which no registry here serves.
package com.clj.fastble.data;

public enum BleScanState {
    STATE_IDLE,
    STATE_SCANNING
}
