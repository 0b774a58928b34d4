package qsbk.app.remix;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.TextureView;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.internal.bytecode.Sandbox;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowTextureView;
import org.robolectric.shadows.ShadowView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import qsbk.app.server.StandInServer;

/**
 * The host's part of a run of the real app: before Robolectric creates RemixApp from the manifest, a fresh
 * stand-in server is started on 127.0.0.1, the app's domain setting is pointed at it, and SoLoader is put in
 * test mode (the JVM can't load the AARs' Android libraries). The server's classes are shared by the test and
 * the host, so a test reads the same server that the app talks to. Robolectric keeps the app's classes from one
 * test to the next, so their singletons are cleared as a new process would have them. Once the app is created, the host
 * is given what a phone has and it lacks (Phone).
 */
public class AppRunner extends RobolectricTestRunner {
    public static int port;

    /** The app's static state that outlives an Activity: a new process starts without it. */
    private static final String[] SINGLETONS = {
            "qsbk.app.remix.ui.feed.HotFragment#mHotFragment", "qsbk.app.remix.util.AccountManager#mInstance",
            "qsbk.app.remix.util.AppHelper#lastClickTime", "qsbk.app.core.utils.AppServices#sLastClickTime",
            "qsbk.app.remix.util.AppHelper#isTopSplashActivity",
            "qsbk.app.core.location.LocationManagerImpl#_instance", "qsbk.app.core.location.LocationStore#mInstance",
            "qsbk.app.core.location.LocationService#sInstance", "qsbk.app.remix.util.MusicPlayerManager#mInstance"};

    public AppRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    /** A phone's compositor hands every attached TextureView its surface: the host does the same. */
    @Override
    protected Class<?>[] getExtraShadows(FrameworkMethod method) {
        List<Class<?>> shadows = new ArrayList<>(Arrays.asList(super.getExtraShadows(method)));
        shadows.add(HostTextureView.class);
        return shadows.toArray(new Class<?>[0]);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("qsbk.app.server")
                .doNotAcquireClass(AppRunner.class)
                .build();
    }

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        port = StandInServer.start(0);
        ClassLoader app = sandbox.getRobolectricClassLoader();
        app.loadClass("qsbk.app.core.net.ApiUrls").getMethod("setApiDomain", String.class)
                .invoke(null, "http://127.0.0.1:" + port);
        app.loadClass("com.facebook.soloader.SoLoader").getMethod("setInTestMode").invoke(null);
        for (String singleton : SINGLETONS) {
            Field field = app.loadClass(singleton.split("#")[0]).getDeclaredField(singleton.split("#")[1]);
            field.setAccessible(true);
            field.set(null, Array.get(Array.newInstance(field.getType(), 1), 0));
        }
        super.beforeTest(sandbox, method, bootstrappedMethod);
        app.loadClass(Phone.class.getName()).getMethod("setUp").invoke(null);
    }

    /**
     * What a phone has and the host lacks: mounted storage with free space, a back and a front camera and a
     * microphone the app was allowed to use, a gallery app that a picture can be picked from, a camera app, and views that
     * draw and animate frame by frame (a pull-down refresh waits for its animation's end).
     */
    public static class Phone {
        public static void setUp() throws IntentFilter.MalformedMimeTypeException {
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            for (File dir : new File[] {Environment.getExternalStorageDirectory(), Environment.getDataDirectory()}) {
                ShadowStatFs.registerStats(dir, 1 << 20, 1 << 19, 1 << 19);
            }
            for (int facing : new int[]{Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT}) {
                Camera.CameraInfo camera = new Camera.CameraInfo();
                camera.facing = facing;
                ShadowCamera.addCameraInfo(facing, camera);
            }
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
            ComponentName gallery = new ComponentName("com.android.gallery3d", "com.android.gallery3d.app.PickActivity");
            IntentFilter pick = new IntentFilter(Intent.ACTION_PICK);
            pick.addCategory(Intent.CATEGORY_DEFAULT);
            pick.addDataType("image/*");
            ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
            packages.addActivityIfNotPresent(gallery);
            packages.addIntentFilterForActivity(gallery, pick);
            ComponentName camera = new ComponentName("com.android.camera", "com.android.camera.CaptureActivity");
            IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
            capture.addCategory(Intent.CATEGORY_DEFAULT);
            packages.addActivityIfNotPresent(camera);
            packages.addIntentFilterForActivity(camera, capture);
            ShadowView.setUseRealViewAnimations(true);
            ShadowView.setUseRealDrawTraversals(true);
        }
    }

    /** Gives a TextureView a new SurfaceTexture once it is attached and laid out, and tells its listener. */
    @Implements(TextureView.class)
    public static class HostTextureView extends ShadowTextureView {
        @RealObject
        private TextureView view;

        @Implementation
        protected void onAttachedToWindow() {
            reflector(TextureViewReflector.class, view).onAttachedToWindow();
            view.post(() -> {
                if (!view.isAttachedToWindow() || view.getSurfaceTexture() != null) {
                    return;
                }
                SurfaceTexture surface = new SurfaceTexture(false);
                view.setSurfaceTexture(surface);
                if (view.getSurfaceTextureListener() != null) {
                    view.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, view.getWidth(), view.getHeight());
                }
            });
        }
    }

    @ForType(TextureView.class)
    interface TextureViewReflector {
        @Direct
        void onAttachedToWindow();
    }
}
