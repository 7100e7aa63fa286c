package com.eldatra.controller;

/**
 * The platform's own controller, registered by DoExecutor as "zeto".
 */
public class Zeto {
    // No caller names a member of it, so it has none.
}
