/*
 * Robolectric tests that run CamaraActivity on a sheet drawn by Hoja. The PNG path is passed
 * through the system property "camara.imagen". Each test advances the main looper with Hoja.frames
 * and presses snackbar actions. It then checks estado, the pixels of the activity's salida field,
 * saved files and started intents.
 */
package com.rennobex.tester;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.app.AlertDialog;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.imgcodecs.Imgcodecs;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CamaraActivityTest {

    /**
     * Both have questions of 2, 3, 4 and 5 options; '|' only breaks the drawn row. Question 1
     * matches. In question 2 the third box is marked wrongly and the second is missed. In question
     * 3 the second box is wrong and the first is missed. In question 4 the fifth box is missed.
     * Together these produce hits, errors and missed answers.
     */
    static final String HOJA = "TF*FFT*|FTFF*TFFTF*";
    static final String SOLUCION = "TF*FTF*TFFF*TFFTT*";

    CamaraActivity iniciar(String hoja, String solucion) throws Exception {
        // The camera permission and the OpenCV Manager package are set first, so the activity
        // reaches scanning.
        Hoja.prepararHost(Manifest.permission.CAMERA);
        System.setProperty("camara.imagen", Hoja.dibujar(hoja));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CamaraActivity.class)
                .putExtra("accion", "corregir").putExtra("titulo", "Examen de prueba").putExtra("solucion", solucion);
        return Robolectric.buildActivity(CamaraActivity.class, intent).setup().get();
    }

    Mat salida(CamaraActivity camara) throws Exception {
        Field salida = CamaraActivity.class.getDeclaredField("salida");
        salida.setAccessible(true);
        // The field is read by reflection. clone gives a snapshot that later drawing into the
        // activity's Mat does not change.
        return ((Mat) salida.get(camara)).clone();
    }

    int pixeles(Mat imagen, Scalar color) {
        Mat mascara = new Mat();
        // With equal lower and upper bounds, only pixels exactly equal to color are counted.
        Core.inRange(imagen, color, color, mascara);
        return Core.countNonZero(mascara);
    }

    CamaraActivity corregida() throws Exception {
        CamaraActivity camara = iniciar(HOJA, SOLUCION);
        // One frame more than procesa needs for a stable reading.
        Hoja.frames(Procesador.LECTURAS_ESTABLES + 1);
        Hoja.pulsarAccion(camara.snackbarCorregir);
        Hoja.frames(2);
        return camara;
    }

    @Test
    public void corrigeLaHojaYDibujaLaCorreccionYLaPuntuacion() throws Exception {
        CamaraActivity camara = iniciar(HOJA, SOLUCION);
        Hoja.frames(Procesador.LECTURAS_ESTABLES + 1);
        assertTrue(camara.snackbarCorregir.isShown());
        Mat escaneada = salida(camara);

        Hoja.pulsarAccion(camara.snackbarCorregir);
        Hoja.frames(2);

        assertEquals(4, camara.estado);
        Mat corregida = salida(camara);
        Procesador procesador = camara.procesador;
        // Before correcting, the frame holds no pixel in the hit colour.
        assertEquals(0, pixeles(escaneada, procesador.colorAcierto));
        // Hits, errors and missed answers each in their colour; the score too
        assertTrue(pixeles(corregida, procesador.colorAcierto) > 0);
        assertTrue(pixeles(corregida, procesador.colorError) > 0);
        assertTrue(pixeles(corregida, procesador.colorOmitida) > 0);
        assertTrue(pixeles(corregida, procesador.colorTexto) > 0);
    }

    @Test
    public void unaHojaDeOtraEstructuraSigueEscaneando() throws Exception {
        // The solution has two questions while the sheet shows four, so the structures differ.
        CamaraActivity camara = iniciar(HOJA, "TF*FTF*");
        // Three full stable runs pass, yet no correction is offered.
        Hoja.frames(3 * Procesador.LECTURAS_ESTABLES);

        assertFalse(camara.snackbarCorregir.isShown());
        assertEquals(0, camara.estado);
    }

    @Test
    public void guardaLaImagenCorregidaYLaMuestra() throws Exception {
        CamaraActivity camara = corregida();
        camara.fabGuardarImagen.performClick();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(camara).getLastRequestedPermission().requestedPermissions[0]);
        // Robolectric shows no permission dialog, so the grant is delivered by calling the
        // callback directly.
        camara.onRequestPermissionsResult(3, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        Hoja.frames(1);

        File imagen = new File(camara.photoPathOut);
        // The image is saved under the public Pictures folder, inside "Tester".
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Tester"),
                imagen.getParentFile());
        assertFalse(Imgcodecs.imread(imagen.getPath()).empty());
        assertTrue(camara.snackbarGuardarImagen.isShown());
        assertTrue(Hoja.textos(camara.snackbarGuardarImagen.getView()).contains("Imagen guardada"));

        Hoja.pulsarAccion(camara.snackbarGuardarImagen);
        Intent ver = shadowOf(camara).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, ver.getAction());
        assertEquals(Uri.fromFile(imagen), ver.getData());
        assertEquals("image/png", ver.getType());
    }

    @Test
    public void sinPermisoDeAlmacenamientoNoGuardaNada() throws Exception {
        CamaraActivity camara = corregida();
        camara.fabGuardarImagen.performClick();
        camara.onRequestPermissionsResult(3, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        Hoja.frames(1);

        assertTrue(Hoja.textos(camara.getWindow().getDecorView()).contains("Al no tener permiso de almacenamiento"));
        // When the permission is denied, not even the "Tester" folder is created.
        assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Tester").exists());
    }

    @Test
    public void refrescarVuelveAEscanearYCancelarCierra() throws Exception {
        CamaraActivity camara = iniciar(HOJA, SOLUCION);
        Hoja.frames(Procesador.LECTURAS_ESTABLES + 1);
        // Refreshing drops the stable reading, and a new full run of LECTURAS_ESTABLES frames
        // brings the snackbar back.
        camara.fabRefrescar.performClick();
        Hoja.frames(1);
        assertFalse(camara.snackbarCorregir.isShown());
        Hoja.frames(Procesador.LECTURAS_ESTABLES);
        assertTrue(camara.snackbarCorregir.isShown());

        camara.fabCancelar.performClick();
        assertTrue(camara.isFinishing());
    }

    @Test
    public void sinOpenCVManagerPideInstalarlo() throws Exception {
        // prepararHost is not called, so the OpenCV Manager package is missing. The positive
        // button leads to its store page.
        System.setProperty("camara.imagen", Hoja.dibujar(HOJA));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CamaraActivity.class).putExtra("accion", "crear");
        CamaraActivity camara = Robolectric.buildActivity(CamaraActivity.class, intent).setup().get();

        Dialog dialogo = ShadowDialog.getLatestDialog();
        assertTrue(dialogo.isShowing());
        ((AlertDialog) dialogo).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Hoja.frames(1);
        Intent tienda = shadowOf(camara).getNextStartedActivity();
        assertEquals("market://details?id=org.opencv.engine", tienda.getDataString());
    }

    @Test
    public void sinPermisoDeCamaraAvisaYCierra() throws Exception {
        // Called with no permissions, so the camera is not granted and the activity asks for it.
        Hoja.prepararHost();
        System.setProperty("camara.imagen", Hoja.dibujar(HOJA));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CamaraActivity.class).putExtra("accion", "crear");
        CamaraActivity camara = Robolectric.buildActivity(CamaraActivity.class, intent).setup().get();
        assertNotNull(shadowOf(camara).getLastRequestedPermission());

        camara.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        Hoja.frames(1);
        assertTrue(Hoja.textos(camara.getWindow().getDecorView()).contains("Al no tener permiso para usar la cámara"));
        camara.findViewById(android.support.design.R.id.snackbar_action).performClick();
        assertTrue(camara.isFinishing());
    }
}
