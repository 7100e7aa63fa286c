/*
 * Extension constants without a leading dot, plus SKIN, a path marker that SculBlockDirective
 * looks for inside page paths.
 */
package com.eldatra.executor.domain;

public interface ExtType {

    String HTML = "html";
    String HTM = "htm";
    String WAP = "wap";
    String JSON = "json";
    String DO = "do";
    String PHP = "php";
    String JS = "js";
    String JPG = "jpg";
    String CSS = "css";
    String XML = "xml";
    String SCUL = "scul";

    String SKIN = "_skin";
}
