/*
 * A Lombok data class with one string field, type.
 */
package com.eldatra.eventbus.domain;

import lombok.Data;

@Data
public class DbEventModel {

	private String type;

}
