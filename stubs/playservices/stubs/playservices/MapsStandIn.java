/*
 * A plain stand-in for the part of Google Play services that the Maps SDK's BitmapDescriptorFactory
 * reaches on a phone (its remote descriptor factory, which MapsInitializer hands over there).
 * Robolectric has no Google Play services: with this, the app's map views can be built and each
 * descriptor carries what it was made from. A map still never becomes ready here.
 */
package stubs.playservices;

import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

import java.lang.reflect.Proxy;

public final class MapsStandIn {
    private MapsStandIn() {
    }

    /** Hands BitmapDescriptorFactory its factory, as MapsInitializer does on a phone. */
    public static void install() {
        try {
            Class<?> delegate = Class.forName("com.google.android.gms.internal.maps.zzi");
            Object factory = Proxy.newProxyInstance(delegate.getClassLoader(), new Class<?>[]{delegate},
                    (proxy, method, args) -> {
                        if (method.getDeclaringClass() == Object.class) {
                            return method.getName().equals("equals") ? proxy == args[0]
                                    : method.getName().equals("hashCode") ? System.identityHashCode(proxy)
                                    : "MapsStandIn";
                        }
                        if (method.getName().equals("asBinder")) {
                            return null;
                        }
                        return ObjectWrapper.wrap(args == null ? "default marker" : args[0]);
                    });
            BitmapDescriptorFactory.class.getMethod("zza", delegate).invoke(null, factory);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
