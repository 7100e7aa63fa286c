/*
 * Declares an empty class with no fields or methods.
 */
package com.eldatra.dal;

public class MessageMapper {
}
