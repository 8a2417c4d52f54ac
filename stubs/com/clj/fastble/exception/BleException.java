// Replaces FastBle (com.clj.fastble), which no registry here serves: why a Bluetooth operation failed.
package com.clj.fastble.exception;

/**
 * This stub keeps only a description; FastBle's BleException also carries a code.
 */
public class BleException {
    private final String description;

    public BleException(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
