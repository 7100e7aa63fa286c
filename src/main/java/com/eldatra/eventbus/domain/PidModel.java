/*
 * Event carrying a process id; Lombok generates its accessors.
 */
package com.eldatra.eventbus.domain;

import lombok.Data;

@Data
public class PidModel {

	private int pid;

}
