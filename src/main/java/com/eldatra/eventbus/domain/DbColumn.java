package com.eldatra.eventbus.domain;

import lombok.Data;

/**
 * A column as the database describes it.
 */
@Data
public class DbColumn {

	private String name;

	private String type;

	private String defValue;

}
