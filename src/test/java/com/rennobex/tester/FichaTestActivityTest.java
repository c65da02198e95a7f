/*
 * Tests the path from scan to stored sheet. CamaraActivity reads a sheet drawn by Hoja, and its
 * snackbar action starts FichaTestActivity with accion, solucion and numeroPreguntas. The guardar
 * helper then sets the title and active flag and presses save. The assertions check the sheet
 * fields and the four lists in Aplicacion, whose sheets and keys must stay aligned.
 */
package com.rennobex.tester;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FichaTestActivityTest {

    /**
     * Every activity built in a test shares this application object. Lists filled by one activity
     * are read by the next.
     */
    Aplicacion aplicacion = (Aplicacion) RuntimeEnvironment.getApplication();

    // Scans the drawn sheet with that accion and returns what the snackbar's action starts
    Intent escanear(String hoja, Intent intent) throws Exception {
        Hoja.prepararHost(Manifest.permission.CAMERA);
        System.setProperty("camara.imagen", Hoja.dibujar(hoja));
        CamaraActivity camara = Robolectric.buildActivity(CamaraActivity.class,
                intent.setClass(aplicacion, CamaraActivity.class)).setup().get();
        Hoja.frames(Procesador.LECTURAS_ESTABLES + 1);
        // "crear" is saved through snackbarGuardar, and any other accion through
        // snackbarActualizar.
        Hoja.pulsarAccion(intent.getStringExtra("accion").equals("crear") ? camara.snackbarGuardar : camara.snackbarActualizar);
        return shadowOf(camara).getNextStartedActivity();
    }

    void guardar(Intent intent, String titulo, boolean activo) {
        FichaTestActivity ficha = Robolectric.buildActivity(FichaTestActivity.class, intent).setup().get();
        ((EditText) ficha.findViewById(R.id.editTextTitulo)).setText(titulo);
        ((CheckBox) ficha.findViewById(R.id.checkBoxActivo)).setChecked(activo);
        ficha.findViewById(R.id.botonGuardar).performClick();
        assertTrue(ficha.isFinishing());
    }

    @Test
    public void creaUnaFichaConLaSolucionEscaneada() throws Exception {
        // The expected solution is the drawing without '|', and its four '*' give four questions.
        Intent intent = escanear("TF*FFT*|FTF*TFFT*", new Intent().putExtra("accion", "crear"));
        assertEquals(FichaTestActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("guardar", intent.getStringExtra("accion"));
        assertEquals("TF*FFT*FTF*TFFT*", intent.getStringExtra("solucion"));
        assertEquals(4, intent.getIntExtra("numeroPreguntas", 0));

        guardar(intent, "Examen", true);
        FichaTest fichaTest = aplicacion.getFichasTestsCreador().get(0);
        assertEquals("Examen", fichaTest.getTitulo());
        // The creator is whatever aplicacion.getUsuario() returns in this setup.
        assertEquals("anónimo", fichaTest.getCreador());
        assertEquals("TF*FFT*FTF*TFFT*", fichaTest.getSolucion());
        assertEquals(4, fichaTest.getNumeroPreguntas());
        assertSame(fichaTest, aplicacion.getFichasTestsActivos().get(0));
        // An active new sheet puts its single key into both key lists.
        assertEquals(aplicacion.getKeysFichasTestsCreador(), aplicacion.getKeysFichasTestsActivos());

        // The same intent is reused: a new key gives a second creator entry, and being inactive it
        // stays out of the active lists.
        guardar(intent, "Borrador", false);
        assertEquals("Borrador", aplicacion.getFichasTestsCreador().get(1).getTitulo());
        assertEquals(2, aplicacion.getKeysFichasTestsCreador().size());
        assertEquals(1, aplicacion.getFichasTestsActivos().size());
        assertEquals(1, aplicacion.getKeysFichasTestsActivos().size());
    }

    @Test
    public void actualizaLaSolucionDeLaMismaFicha() throws Exception {
        // The sheet starts inactive under "k1", in the creator lists only.
        FichaTest fichaTest = new FichaTest("Examen", "", "ana", 1, 1000, "TF*", false);
        aplicacion.getFichasTestsCreador().add(fichaTest);
        aplicacion.getKeysFichasTestsCreador().add("k1");

        // The rescan has three questions, and its solution drops the '|'.
        Intent intent = escanear("TF*FFT*|FTF*", new Intent().putExtra("accion", "actualizar").putExtra("key", "k1"));
        assertEquals("actualizar", intent.getStringExtra("accion"));
        guardar(intent, "Examen corregido", true);

        assertEquals(1, aplicacion.getFichasTestsCreador().size());
        assertEquals("TF*FFT*FTF*", fichaTest.getSolucion());
        assertEquals(3, fichaTest.getNumeroPreguntas());
        assertEquals("Examen corregido", fichaTest.getTitulo());
        // Updating keeps the creation date and the creator.
        assertEquals(1000, fichaTest.getFechaCreacion());
        assertEquals("ana", fichaTest.getCreador());
        // Now active, it joins the active lists under the same key
        assertSame(fichaTest, aplicacion.getFichasTestsActivos().get(0));
        assertEquals("k1", aplicacion.getKeysFichasTestsActivos().get(0));
    }
}
