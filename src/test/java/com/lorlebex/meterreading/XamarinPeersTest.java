/*
 * Checks the Java peer classes driven through mono.android. Constructing a peer must log an
 * activation in TypeManager.activations naming the peer, a constructor signature and its
 * arguments, and must register the peer's class in Runtime.registrations. assertActivated ties
 * each activation to that registration. The tests also cover a callback reaching its unbound
 * native, abstract peers registering when their classes initialize, and a peer holding references
 * in a private list until cleared.
 */
package com.lorlebex.meterreading;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import mono.android.Runtime;
import mono.android.TypeManager;

@RunWith(RobolectricTestRunner.class)
public class XamarinPeersTest {
    private static TypeManager.Activation lastActivation() {
        // The newest activation recorded by TypeManager; this throws an index error when none was
        // recorded.
        return TypeManager.activations.get(TypeManager.activations.size() - 1);
    }

    private static void assertActivated(Object peer, String signature, Object... arguments) {
        TypeManager.Activation activation = lastActivation();
        assertSame(peer, activation.peer);
        assertEquals(signature, activation.signature);
        assertArrayEquals(arguments, activation.arguments);
        // Element 0 of the class's registration array must equal the managed type that the
        // activation named.
        assertEquals(Runtime.registrations.get(peer.getClass())[0], activation.managedType);
    }

    @Test
    public void peersRegisterAndActivateTheirManagedTypes() {
        Context context = Robolectric.buildActivity(Activity.class).setup().get();
        AttributeSet attrs = Robolectric.buildAttributeSet().build();

        Object listener = new mono.com.lorlebex.meterreading.CameraListenerImplementor();
        // The no-argument implementors activate with an empty signature and no arguments.
        assertActivated(listener, "");
        // Element 1 of the registration holds the method entries, starting with onCameraReady in
        // JVM descriptor form.
        assertTrue(Runtime.registrations.get(listener.getClass())[1].startsWith(
                "n_onCameraReady:(Lcom/lorlebex/meterreading/MeterReadingFragment;)V:"));
        // Callbacks go on to the natives that the runtime binds to the managed side.
        UnsatisfiedLinkError unbound = assertThrows(UnsatisfiedLinkError.class,
                () -> ((CameraListener) listener).onCameraReady(null));
        assertTrue(unbound.getMessage().contains("n_onCameraReady"));
        Object viewListener = new mono.com.lorlebex.meterreading.CameraViewListenerImplementor();
        assertActivated(viewListener, "");

        Object country = new renvotia.CountrySelector(context, attrs, 0);
        // For constructors with arguments, the signature names each managed parameter type with
        // its assembly, joined by ':', and the same objects are passed on in order.
        assertActivated(country, "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android:System.Int32, mscorlib",
                context, attrs, 0);
        Object language = new renvotia.LanguageSelector(context);
        assertActivated(language, "Android.Content.Context, Mono.Android", context);
        // A class literal does not run static initialization, so this key must already be
        // registered when it is checked.
        assertTrue(Runtime.registrations.containsKey(crc64726374852180a72c.DropDownEnumLabelView_1.class));

        Object drawable = new nordavel.TextDrawable();
        assertActivated(drawable, "");
        Object callback = new nordavel.DragItemTouchHelperCallback();
        assertActivated(callback, "");
        Object alert = new nordavel.ReservedIdAlert();
        assertActivated(alert, "");
        // Abstract peers register when loaded; their subclasses activate.
        for (Class<?> peer : new Class<?>[] { nordavel.DragableRecyclerViewAdapter.class, nordavel.DetailFragment.class,
                nordavel.MasterFragment.class, nordavel.SplitViewActivity.class, nordavel.ABottomTabActivity.class }) {
            // initialized forces each class's static initializer to run, which using the class
            // literal alone does not do.
            assertTrue(peer.getName(), Runtime.registrations.containsKey(initialized(peer)));
        }
    }

    private static Class<?> initialized(Class<?> peer) {
        try {
            // forName with true initializes the class in its own loader. A missing class becomes
            // an AssertionError, so the test fails without declaring a checked exception.
            return Class.forName(peer.getName(), true, peer.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void peersKeepReferencesForTheRuntime() throws Exception {
        renvotia.CountrySelector peer = new renvotia.CountrySelector(Robolectric.buildActivity(Activity.class).setup().get());
        Object kept = new Object();
        peer.monodroidAddReference(kept);
        // refList is private, so it is read by reflection.
        java.lang.reflect.Field refs = renvotia.CountrySelector.class.getDeclaredField("refList");
        refs.setAccessible(true);
        // After one add, the list holds exactly that object; after clearing, it is still a list,
        // now empty.
        assertEquals(java.util.Collections.singletonList(kept), refs.get(peer));
        peer.monodroidClearReferences();
        assertTrue(((java.util.List<?>) refs.get(peer)).isEmpty());
    }
}
