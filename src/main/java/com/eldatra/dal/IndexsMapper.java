/*
 * Declares an empty mapper class with no fields or methods.
 */
package com.eldatra.dal;

public class IndexsMapper {
}
