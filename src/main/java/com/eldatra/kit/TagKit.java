/*
 * Treats a Long as a set of tag positions. getPositionValue turns a position into its single-bit
 * value through the tags table, and set, remove and contain test that bit and add or subtract it.
 * Positions outside 1-63 map to 0, so contain is false for them and set and remove return the
 * value unchanged. The value must not be null, since isHas unboxes it.
 */
package com.eldatra.kit;

import com.eldatra.kit.driver.TagModel;

import java.util.HashMap;
import java.util.Map;

/**
 * tag positions 1-63 map to bits 2^0-2^62 of a Long.
 */
public class TagKit {

  /**
   * The sign chooses the operation: set(1L, 2) gives 3, while set(5L, -3) removes position 3's bit
   * 4 and gives 1.
   */
  public static Long set(Long value, int position){
    if(position<0){
      return remove(value, 0-position);
    }
    return addNewTag(value, position);
  }

  /**
   * Both factories only build a TagModel and change no stored value.
   */
  public static TagModel set(int position){
    return new TagModel(position);
  }

  public static TagModel add(Long value, int position){
    return new TagModel(value, position);
  }

  /**
   * Subtracts only when the bit is present, so removing an absent position leaves the value as is
   * instead of borrowing from higher bits.
   */
  public static Long remove(Long value, int position){
    Long tag = getPositionValue(position);
    if(isHas(value, tag)){
      return value-tag;
    }
    return value;
  }

  public static boolean contain(Long value, int position){
    Long tag = getPositionValue(position);
    return isHas(value, tag);
  }

  public static Long getPositionValue(int position){
    if(tags.containsKey(position)){
      return tags.get(position);
    }
    return 0L;
  }

  /**
   * The presence check stops a repeat from carrying into the next bit: without it, adding position
   * 2 to 3 would give 5.
   */
  private static Long addNewTag(Long value, int position){
    Long tag = getPositionValue(position);
    if(isHas(value, tag)){
      return value;
    }
    return value+tag;
  }

  /**
   * The non-zero test makes a zero data value, from an unknown position, count as absent.
   */
  private static boolean isHas(Long value, Long data) {
    Long result = value & data;
    return result != 0 && result.equals(data);
  }

  /**
   * Each entry is 2 to the power of (position minus 1). Powers of two up to 2^62 are exact as
   * doubles, and position 63 stays below the sign bit.
   */
  private static final Map<Integer, Long> tags = new HashMap<Integer, Long>(){{
    put(1, (long) Math.pow(2,0));
    put(2, (long) Math.pow(2,1));
    put(3, (long) Math.pow(2,2));
    put(4, (long) Math.pow(2,3));
    put(5, (long) Math.pow(2,4));
    put(6, (long) Math.pow(2,5));
    put(7, (long) Math.pow(2,6));
    put(8, (long) Math.pow(2,7));
    put(9, (long) Math.pow(2,8));
    put(10, (long) Math.pow(2,9));
    put(11, (long) Math.pow(2,10));
    put(12, (long) Math.pow(2,11));
    put(13, (long) Math.pow(2,12));
    put(14, (long) Math.pow(2,13));
    put(15, (long) Math.pow(2,14));
    put(16, (long) Math.pow(2,15));
    put(17, (long) Math.pow(2,16));
    put(18, (long) Math.pow(2,17));
    put(19, (long) Math.pow(2,18));
    put(20, (long) Math.pow(2,19));
    put(21, (long) Math.pow(2,20));
    put(22, (long) Math.pow(2,21));
    put(23, (long) Math.pow(2,22));
    put(24, (long) Math.pow(2,23));
    put(25, (long) Math.pow(2,24));
    put(26, (long) Math.pow(2,25));
    put(27, (long) Math.pow(2,26));
    put(28, (long) Math.pow(2,27));
    put(29, (long) Math.pow(2,28));
    put(30, (long) Math.pow(2,29));
    put(31, (long) Math.pow(2,30));
    put(32, (long) Math.pow(2,31));
    put(33, (long) Math.pow(2,32));
    put(34, (long) Math.pow(2,33));
    put(35, (long) Math.pow(2,34));
    put(36, (long) Math.pow(2,35));
    put(37, (long) Math.pow(2,36));
    put(38, (long) Math.pow(2,37));
    put(39, (long) Math.pow(2,38));
    put(40, (long) Math.pow(2,39));
    put(41, (long) Math.pow(2,40));
    put(42, (long) Math.pow(2,41));
    put(43, (long) Math.pow(2,42));
    put(44, (long) Math.pow(2,43));
    put(45, (long) Math.pow(2,44));
    put(46, (long) Math.pow(2,45));
    put(47, (long) Math.pow(2,46));
    put(48, (long) Math.pow(2,47));
    put(49, (long) Math.pow(2,48));
    put(50, (long) Math.pow(2,49));
    put(51, (long) Math.pow(2,50));
    put(52, (long) Math.pow(2,51));
    put(53, (long) Math.pow(2,52));
    put(54, (long) Math.pow(2,53));
    put(55, (long) Math.pow(2,54));
    put(56, (long) Math.pow(2,55));
    put(57, (long) Math.pow(2,56));
    put(58, (long) Math.pow(2,57));
    put(59, (long) Math.pow(2,58));
    put(60, (long) Math.pow(2,59));
    put(61, (long) Math.pow(2,60));
    put(62, (long) Math.pow(2,61));
    put(63, (long) Math.pow(2,62));
  }
  };

}
