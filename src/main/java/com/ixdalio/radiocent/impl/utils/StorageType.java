package com.ixdalio.radiocent.impl.utils;

/**
 * Types for memory
 *
 */
public enum StorageType {

    INTERNAL, // internal memory
    EXTERNAL  // external SD
}
