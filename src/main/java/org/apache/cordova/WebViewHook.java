/*
 * Installs a WebView provider into the platform's WebView factory through reflection on hidden
 * framework members. It reads the factory's static provider field and stops if a provider is
 * already set. Otherwise it gets the provider class through the lookup method that exists on the
 * running API level, builds a delegate, creates the provider with that delegate and stores the
 * result back in the static field. Any reflective failure is caught and printed.
 */
package org.apache.cordova;

import android.os.Build;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class WebViewHook {
    // Creates the WebView provider instance by reflection if the factory has none yet.
    public static final void hook() {
            int sdkInt = Build.VERSION.SDK_INT;
            try {
                Class<?> clazz = Class.forName("android.webkit.WebViewFactory");
                Field field = clazz.getDeclaredField("sProviderInstance");
                field.setAccessible(true);
                if (field.get(null) != null) {
                    return;
                }
				
				Method getProviderClass = null;
				
                // API levels above 22 have getProviderClass and API 22 has getFactoryClass, so any
                // level below 22 returns without touching the factory.
                if (sdkInt > 22) {
                    getProviderClass = clazz.getDeclaredMethod("getProviderClass");
                } else if (sdkInt == 22) {
                    getProviderClass = clazz.getDeclaredMethod("getFactoryClass");
                } else {
					// not support
                    return;
                }
				
				getProviderClass.setAccessible(true);
                // The lookup method is static, so the object passed to invoke is ignored.
                Class<?> factoryClass = (Class<?>) getProviderClass.invoke(clazz);

                Class<?> delegateClass = Class.forName("android.webkit.WebViewDelegate");
                Constructor<?>  constructor = factoryClass.getConstructor(delegateClass);

                if (constructor != null) {
                    constructor.setAccessible(true);
                    Constructor<?> delegateConstructor = delegateClass.getDeclaredConstructor();
                    delegateConstructor.setAccessible(true);
                    // Java ignores the first argument when setting a static field, so this writes
                    // the new provider into the factory's static slot.
                    field.set("sProviderInstance", constructor.newInstance(delegateConstructor.newInstance()));
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
    }
}
