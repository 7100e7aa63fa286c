/*
 * Binds each composite sub-call to the storage engine's plain execute, with no app or site
 * context.
 */
package com.eldatra.driver.mix;

import com.eldatra.Zen;
import com.eldatra.ZenData;
import com.eldatra.ZenResult;
import com.eldatra.domain.ZenUser;

public class MixExecutor extends Executor {

    @Override
    public ZenResult done(String path, ZenData data, ZenUser user) {
        return Zen.getStorageEngine().execute(path, data, user);
    }
}
