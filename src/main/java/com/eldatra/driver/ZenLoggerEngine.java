/*
 * Sends error text to the SLF4J logger at warn level and exceptions at error level with their
 * stack trace; both recycle methods do nothing, and the four-argument one returns early for local
 * apps.
 */
package com.eldatra.driver;

import com.eldatra.ZenEnvironment;
import com.eldatra.domain.ZenUser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZenLoggerEngine {
    private static final Logger log = LoggerFactory.getLogger(ZenLoggerEngine.class);
    public Object recycle(String id, String table){
        return null;
    }

    public void recycle(String id, String table, Object reference, ZenUser user){
        if (ZenEnvironment.isLocalApp()) return;


    }

    public void error(String info){
        log4j(info);
    }

    public void exception(Exception e){
        log4j(e);
    }

    private void log4j(String error){
        log.warn(error);
    }

    private void log4j(Exception e){
        log.error("", e);
    }

}
