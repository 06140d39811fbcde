package com.quanevel.stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Run by Iniciar (not a test: its name does not end in Test). Opens the launcher activity named
 * in the manifest, lets its first calls to the server finish, and draws the window to a PNG.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PantallaInicio {

    static File archivoCaptura() {
        return new File(System.getProperty("quanevel.captura", "target/screenshot.png"));
    }

    @Test
    public void mostrar() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // What Android does when the app's process starts and Robolectric leaves out: create the
        // manifest's content providers (FirebaseInitProvider initialises the default FirebaseApp).
        for (ProviderInfo proveedor : app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA).providers) {
            Robolectric.buildContentProvider(Class.forName(proveedor.name).asSubclass(ContentProvider.class)).create(proveedor);
        }
        Intent lanzador = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> clase = Class.forName(lanzador.getComponent().getClassName()).asSubclass(Activity.class);
        Activity actividad = Robolectric.buildActivity(clase, lanzador).setup().get();
        for (int i = 0; i < 10; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }

        View vista = actividad.getWindow().getDecorView();
        DisplayMetrics metrica = actividad.getResources().getDisplayMetrics();
        vista.measure(View.MeasureSpec.makeMeasureSpec(metrica.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(metrica.heightPixels, View.MeasureSpec.EXACTLY));
        vista.layout(0, 0, metrica.widthPixels, metrica.heightPixels);
        Bitmap bitmap = Bitmap.createBitmap(metrica.widthPixels, metrica.heightPixels, Bitmap.Config.ARGB_8888);
        vista.draw(new Canvas(bitmap));
        File archivo = archivoCaptura();
        archivo.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream salida = new FileOutputStream(archivo)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, salida);
        }
    }
}
