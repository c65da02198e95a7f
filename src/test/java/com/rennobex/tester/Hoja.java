/*
 * Helpers for the Robolectric tests. dibujar renders an answer sheet as a PNG, and prepararHost
 * registers the OpenCV Manager package and grants permissions in Robolectric's package manager.
 * frames and pulsarAccion advance the main looper, and textos gathers the text a view shows.
 */
package com.rennobex.tester;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.robolectric.RuntimeEnvironment;

/**
 * Test helpers: answer sheets drawn for the camera stand-in, the host's part of the start, and
 * reading what a screen shows.
 */
final class Hoja {

    /**
     * For "TF*FT*", boxes start at x = 50 and 110. The '*' moves x from 170 to 270, so the next
     * boxes start at 270 and 330. Boxes in one question are 20 pixels apart and questions 120
     * apart.
     */
    static final int LADO = 40;
    static final int PASO = 60;
    static final int SALTO_PREGUNTA = 160;
    static final int ALTO_FILA = 100;
    static final int MARGEN = 50;

    /**
     * Draws a sheet as a coding with rows: T a crossed box, F an empty one, '*' ends a question and
     * '|' starts a row, e.g. "TF*FTF*|FFT*". Returns the path of the PNG.
     */
    static String dibujar(String hoja) throws Exception {
        // The native OpenCV library must be loaded before any Mat is made.
        nu.pattern.OpenCV.loadLocally();
        // The image is single-channel, white, 800 wide and 400 high. Rows start at y = 50, 150,
        // 250 and 350, so at most four rows fit.
        Mat imagen = new Mat(400, 800, CvType.CV_8UC1, new Scalar(255));
        Scalar negro = new Scalar(0);
        int x = MARGEN;
        int y = MARGEN;
        for (char c : hoja.toCharArray()) {
            switch (c) {
                case '|':
                    x = MARGEN;
                    y += ALTO_FILA;
                    break;
                case '*':
                    x += SALTO_PREGUNTA - PASO;
                    break;
                default:
                    // A 3-pixel border gives both an inner and an outer contour, which
                    // buscarCasillas reduces to one.
                    Imgproc.rectangle(imagen, new Point(x, y), new Point(x + LADO, y + LADO), negro, 3);
                    if (c == 'T') {
                        // The two diagonals form the cross of a marked box.
                        Imgproc.line(imagen, new Point(x, y), new Point(x + LADO, y + LADO), negro, 3);
                        Imgproc.line(imagen, new Point(x + LADO, y), new Point(x, y + LADO), negro, 3);
                    }
                    x += PASO;
            }
        }
        File archivo = File.createTempFile("hoja", ".png");
        // deleteOnExit removes the temp file when the JVM ends.
        archivo.deleteOnExit();
        Imgcodecs.imwrite(archivo.getPath(), imagen);
        return archivo.getPath();
    }

    /**
     * The host's part: the OpenCV Manager package shown as installed with a launcher activity, and
     * the given permissions granted.
     */
    static void prepararHost(String... permisos) throws Exception {
        Application aplicacion = RuntimeEnvironment.getApplication();
        shadowOf(aplicacion).grantPermissions(permisos);
        PackageManager pm = aplicacion.getPackageManager();
        PackageInfo pi = new PackageInfo();
        pi.packageName = "org.opencv.engine";
        shadowOf(pm).installPackage(pi);
        ComponentName c = new ComponentName("org.opencv.engine", "org.opencv.engine.MainActivity");
        IntentFilter filtro = new IntentFilter(Intent.ACTION_MAIN);
        filtro.addCategory(Intent.CATEGORY_LAUNCHER);
        // The package also gets an activity with a MAIN and LAUNCHER filter.
        shadowOf(pm).addActivityIfNotPresent(c);
        shadowOf(pm).addIntentFilterForActivity(c, filtro);
    }

    // Lets the camera stand-in deliver that many frames
    static void frames(int frames) {
        // Each frame counts as 100 ms; idleFor runs whatever the main looper has due in that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100L * frames));
    }

    static void pulsarAccion(Snackbar snackbar) {
        snackbar.getView().findViewById(android.support.design.R.id.snackbar_action).performClick();
        // idle runs what the click posted before the caller checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Every text shown under vista, one per line
    static String textos(View vista) {
        // Subclasses of TextView count as text too. A view that is neither a TextView nor a
        // ViewGroup gives "".
        if (vista instanceof TextView) {
            return ((TextView) vista).getText() + "\n";
        }
        String textos = "";
        if (vista instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) vista).getChildCount(); i++) {
                textos += textos(((ViewGroup) vista).getChildAt(i));
            }
        }
        return textos;
    }
}
