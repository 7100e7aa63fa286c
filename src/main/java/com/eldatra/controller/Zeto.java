package com.eldatra.controller;

/**
 * The platform's own controller, registered by DoExecutor as "zeto".
 */
public class Zeto {
}
