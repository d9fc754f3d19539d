/*
 * URL.setURLStreamHandlerFactory throws if it is called a second time, so reflection clears URL's
 * static factory and its handler cache. After that, URLs resolve their protocols through the
 * platform again.
 */
package com.soltevo.android.base;

import java.lang.reflect.Field;
import java.net.URL;
import java.util.Map;

/**
 * Undoes URL.setURLStreamHandlerFactory, so that URLs use the platform's handlers again.
 */
public class UrlFactoryResetter {

    public static void reset() {
        try {
            Field factory = URL.class.getDeclaredField("factory");
            factory.setAccessible(true);
            // The field is static, so the target object is null.
            factory.set(null, null);
            Field handlers = URL.class.getDeclaredField("handlers");
            handlers.setAccessible(true);
            Object cache = handlers.get(null);
            // Handlers already cached from the old factory would otherwise keep serving their
            // protocols.
            if (cache instanceof Map) ((Map) cache).clear();
        } catch (Exception e) {
            // The runtime keeps java.net closed to reflection: the factory stays.
            Logger2.log("UrlFactoryResetter", "Could not reset the URL stream handler factory: " + e);
        }
    }
}
