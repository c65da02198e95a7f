/*
 * Checks Procesador on grey images drawn by Hoja. A sheet is reported only after LECTURAS_ESTABLES
 * equal readings in a row, the count starts over after that, and a sheet with no boxes is never
 * reported.
 */
package com.rennobex.tester;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.opencv.core.Mat;
import org.opencv.imgcodecs.Imgcodecs;

public class ProcesadorTest {

    Procesador procesador = new Procesador();

    // Each frame is fresh, as the camera gives it: reading a box thresholds it in place
    boolean procesa(Mat gris, com.rennobex.tester.Test test) {
        return procesador.procesa(gris.clone(), new Mat(), test);
    }

    @Test
    public void leeLaHojaEnOrdenYEsEstableTrasVariasLecturasIguales() throws Exception {
        Mat gris = Imgcodecs.imread(Hoja.dibujar("TF*FFT*|FTF*TFFT*"), Imgcodecs.IMREAD_GRAYSCALE);
        com.rennobex.tester.Test test = new com.rennobex.tester.Test();

        // Runs LECTURAS_ESTABLES − 1 times, so the call after the loop is the first to succeed;
        // with 3, calls 1 and 2 give false and call 3 gives true.
        for (int i = 1; i < Procesador.LECTURAS_ESTABLES; i++) {
            assertFalse(procesa(gris, test));
        }
        assertTrue(procesa(gris, test));
        // The '|' in the drawing leaves no mark in the coding, and the questions come back in
        // drawn order.
        assertEquals("TF*FFT*FTF*TFFT*", test.getCodificacion());
        // Counts afresh after a stable reading
        assertFalse(procesa(gris, test));
    }

    @Test
    public void sinCasillasNoHayLectura() throws Exception {
        Mat gris = Imgcodecs.imread(Hoja.dibujar(""), Imgcodecs.IMREAD_GRAYSCALE);
        com.rennobex.tester.Test test = new com.rennobex.tester.Test();

        for (int i = 0; i <= Procesador.LECTURAS_ESTABLES; i++) {
            assertFalse(procesa(gris, test));
        }
        assertEquals("", test.getCodificacion());
    }
}
