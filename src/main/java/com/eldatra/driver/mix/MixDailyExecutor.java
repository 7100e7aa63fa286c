/*
 * Binds each composite sub-call to the storage engine's daily execution, passing the app of the
 * site held in the current web context.
 */
package com.eldatra.driver.mix;

import com.sylemex.mvc.WebContext;
import com.eldatra.Zen;
import com.eldatra.ZenData;
import com.eldatra.ZenResult;
import com.eldatra.domain.ZenSite;
import com.eldatra.domain.ZenUser;

public class MixDailyExecutor extends Executor {

    @Override
    public ZenResult done(String path, ZenData data, ZenUser user) {
        ZenSite app = WebContext.get().getZenSite();
        return Zen.getStorageEngine().executeWithDaily(path, data, user, app.getApp());
    }
}
