/*
 * Stand-in for NativeActivity's engine loading, which Robolectric cannot do (its onCreate casts the
 * class loader to BaseDexClassLoader and loads native code): onCreate only takes the window's
 * surface and calls through to Activity.onCreate. Named in robolectric.properties for every run.
 */
package com.ixdeno.client;

import android.app.Activity;
import android.app.NativeActivity;
import android.os.Bundle;
import android.view.SurfaceHolder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

@Implements(NativeActivity.class)
public class ShadowNativeActivity extends ShadowActivity {
    @RealObject private NativeActivity mNative;

    @Implementation
    protected void onCreate(Bundle savedInstanceState) {
        mNative.getWindow().takeSurface((SurfaceHolder.Callback2) mNative);
        reflector(ActivityOnCreate.class, mNative).onCreate(savedInstanceState);
    }

    @ForType(Activity.class)
    interface ActivityOnCreate {
        @Direct
        void onCreate(Bundle savedInstanceState);
    }
}
