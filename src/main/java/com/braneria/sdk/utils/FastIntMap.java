package com.braneria.sdk.utils;

import java.util.Arrays;

/**
 * Implementation of simple map where key/value is int to int.
 */
public class FastIntMap {
    private static final int DEFAULT_CAPACITY = 32;
    private final int capacity;
    private int[] bucket;

    /**
     * Constructor with default capacity 32, the capacity is fixed. This map does not support resize the capacity in
     * the future.
     */
    public FastIntMap() {
        capacity = DEFAULT_CAPACITY;
        bucket = new int[capacity];
        // -1 marks an empty slot, which is why put rejects negative values and get returns -1 for
        // absent keys.
        Arrays.fill(bucket, -1);
    }

    /**
     * Constructor with pre-set capacity. This will allocate a predefined memory for the data. This map does not
     * support resize the capacity in the future.
     *
     * @param capacity
     *            the default capacity to hold the data
     */
    public FastIntMap(int capacity) {
        Preconditions.checkState(capacity > 0, "'capacity must > 0");
        this.capacity = capacity;
        bucket = new int[capacity];
        Arrays.fill(bucket, -1);
    }

    /**
     * Determine if there is a key in this map or not.
     */
    public boolean contains(int key) {
        Preconditions.checkArgument(key >= 0 && key < capacity, "'key' is out of range");
        return bucket[key] != -1;
    }

    /**
     * Retrieve the value given the key. -1 is returned if key does not exist.
     *
     * @return the value of the key, -1 if the key does not exist
     */
    public int get(int key) {
        Preconditions.checkArgument(key >= 0 && key < capacity, "'key' is out of range");
        return bucket[key];
    }

    /**
     * Insert key/value pair to this map. IllegalStateException is thrown when the key already exists.
     */
    public void put(int key, int value) {
        Preconditions.checkArgument(key >= 0 && key < capacity, "'key' is out of range");
        Preconditions.checkArgument(value >= 0, "'value' must be a positive integer");
        // Each key can be written once; there is no overwrite or remove.
        Preconditions.checkState(bucket[key] == -1, "'key' already existed");
        bucket[key] = value;
    }
}
