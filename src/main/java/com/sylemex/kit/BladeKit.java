package com.sylemex.kit;

public class BladeKit {

    /**
     * The id of this JVM's process.
     */
    public static int getPID() {
        return (int) ProcessHandle.current().pid();
    }

}
