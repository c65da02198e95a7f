/*
 * Prepares the host before anything starts, then resolves the launcher activity through the
 * package manager and runs it with that same intent, made explicit, so it starts as it would from
 * the launcher.
 */
package com.rennobex.tester;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start under Robolectric, as Android's launcher does it: the manifest's MAIN/LAUNCHER
 * activity, with the host's part done (OpenCV Manager installed, permissions granted; the camera
 * stand-in plays the image given by -Dcamara.imagen). Prints what the main screen shows. README's
 * start command runs it; mvn test alone does not.
 */
@RunWith(RobolectricTestRunner.class)
public class Inicio {

    @Test
    public void iniciar() throws Exception {
        Hoja.prepararHost(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.GET_ACCOUNTS);
        Application aplicacion = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(aplicacion.getPackageName());
        // With no MAIN/LAUNCHER activity in the manifest this is null, and the next line fails
        // with a NullPointerException.
        ResolveInfo lanzador = aplicacion.getPackageManager().resolveActivity(intent, 0);
        intent.setClassName(aplicacion, lanzador.activityInfo.name);

        // setup() takes the activity through create, start and resume, so the window holds the
        // laid-out main screen when it is read. A launcher class that is not an Activity fails in
        // asSubclass.
        Activity pantalla = Robolectric.buildActivity(
                Class.forName(lanzador.activityInfo.name).asSubclass(Activity.class), intent).setup().get();
        System.out.println(Hoja.textos(pantalla.getWindow().getDecorView()));
    }
}
