package com.sylemex.server.netty;

/**
 * The three channel selector choices: EPOLL for Linux, KQUEUE for MacOS, and JDK for the plain
 * Java selector.
 */
public enum IoMultiplexer {

    /**
     * Linux epoll channel selector
     */
    EPOLL,

    /**
     * MacOS kqueue channel selector
     */
    KQUEUE,

    /**
     * java jdk selector
     */
    JDK
}
