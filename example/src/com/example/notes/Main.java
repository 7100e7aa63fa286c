package com.example.notes;

import com.eldatra.Zen;

/**
 * The example app: a notes API (config/api.json), a home page (res/home.html) and one controller.
 * Start it from its home folder; "multi" as first argument turns on multi-site mode.
 */
public class Main {

    public static void main(String[] args) {
        Zen.start(args, "notes", Integer.getInteger("port", 8080), Main.class);
    }
}
