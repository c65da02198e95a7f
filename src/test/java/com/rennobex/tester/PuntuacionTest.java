/*
 * Builds read tests from a coding string, then checks how getCorreccion marks them against a key
 * and how getPuntuacion scores that marking.
 */
package com.rennobex.tester;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PuntuacionTest {

    // A read sheet with that coding
    static com.rennobex.tester.Test leido(String codificacion) {
        com.rennobex.tester.Test test = new com.rennobex.tester.Test();
        Pregunta pregunta = new Pregunta();
        for (char c : codificacion.toCharArray()) {
            // Each '*' closes a question, and letters after the last '*' are dropped.
            if (c == '*') {
                test.getPreguntas().add(pregunta);
                pregunta = new Pregunta();
            } else {
                pregunta.addOpcion(new Opcion(c == 'T', null));
            }
        }
        return test;
    }

    @Test
    public void corrigeYPuntuaCadaPregunta() {
        com.rennobex.tester.Test test = leido("TF*FFT*FTF*TFFT*");
        String correccion = test.getCorreccion("TF*FTF*TFF*TFFT*");
        // Each letter is the key's, in upper case where the sheet has that option marked: read FFT
        // against key FTF gives ftF.
        assertEquals("Tf*ftF*tFf*TffT*", correccion);
        // 2.5 - 1.25 - 1.25 + 2.5 out of 10
        assertEquals(2.5, test.getPuntuacion(10, correccion, false), 1e-9);
    }

    @Test
    public void soloSeRestaSiSePermiteYOtraEstructuraNoPuntua() {
        com.rennobex.tester.Test test = leido("FT*");
        String correccion = test.getCorreccion("TF*");
        assertEquals(-10, test.getPuntuacion(10, correccion, true), 1e-9);
        assertEquals(0, test.getPuntuacion(10, correccion, false), 1e-9);

        // A key with another structure gives an empty correction, which scores 0 even when
        // subtracting is allowed.
        assertEquals("", test.getCorreccion("TF*F*"));
        assertEquals(0, test.getPuntuacion(10, "", true), 1e-9);
    }
}
