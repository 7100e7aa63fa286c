/*
 * Keeps up to 64 boolean tags as bits of a long value. A second long, mask, records every position
 * that addTag or remove has touched.
 */
package com.eldatra.domain;

/**
 * 简单标签
 */
public class Flags {
    private Flags(){
    }

    public static Flags build(){
        Flags f = new Flags();
        f.mask = 0;
        f.value = 0;
        return f;
    }

    public static Flags build(long value){
        Flags f = new Flags();
        f.mask = 0;
        f.value = value;
        return f;
    }

    public static Flags build(int position, long value){
        Flags f = new Flags();
        f.mask = f.getMask(position);
        f.value = value;
        return f;
    }

    private long mask;
    private long value;

    public Flags addTag(int position) {
        long mask = getMask(position);
        this.mask |= mask;
        value |= mask;
        return this;
    }

    /**
     * For example, build().addTag(3).remove(1) leaves mask 10 (bits 3 and 1) and value 8 (only bit
     * 3).
     */
    public Flags remove(int position) {
        long mask = getMask(position);
        this.mask |= mask;
        value &= ~mask;
        return this;
    }

    /**
     * Reads only value, not mask, so a position never touched reports false just like a removed
     * one.
     */
    public Boolean hasTag(int position) {
        long mask = getMask(position);
        return (value & mask) == mask;
    }

    public long getMask() {
        return mask;
    }

    public long getValue() {
        return value;
    }

    /**
     * Power of two; position 3 gives 8, binary 1000, and 63 the highest bit.
     */
    private long getMask(int position) {
        // Java uses only the low six bits of the shift count, so position 64 wraps to 1.
        return 1L << position;
    }
}
