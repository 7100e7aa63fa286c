/*
 * Holds a fixed number of key and value pairs in two parallel arrays, which Add fills in order.
 * Lookups scan the keys linearly; Set overwrites the first matching key or appends, and Get reads
 * by key or by slot.
 */
package com.eldatra.dal;

import java.util.Objects;

public class DataRow {

    private int length;
    private Object[] values;
    private String[] keys;
    private int current = 0;

    public DataRow(int _length){
        this.length = _length;
        this.values = new Object[_length];
        this.keys = new String[_length];
    }

    public int IndexOf(String name){
        // Scans every slot up to the constructed length, and unfilled slots have null keys, so a
        // null name matches the first unused slot.
        for(int index=0; index<this.length; index++){
            if(Objects.equals(this.keys[index], name)){
                return index;
            }
        }

        return -1;
    }

    /**
     * Appends without checking the key, so a duplicate key is hidden behind the first one; adding
     * past the constructed length throws ArrayIndexOutOfBoundsException.
     */
    public void Add(String key, Object value){
        this.keys[this.current] = key;
        this.values[this.current] = value;

        this.current++;
    }

    public void Set(String key, Object value){
        int index = this.IndexOf(key);
        if(index < 0){
            this.Add(key, value);
        }
        else{
            this.values[index] = value;
        }
    }

    public Object Get(String key){
        int index = this.IndexOf(key);
        if(index > -1){
            return this.values[index];
        }
        else{
            return null;
        }
    }

    public Object Get(int index){
        return this.values[index];
    }
}
