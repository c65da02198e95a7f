/*
 * Turns the boxes found on an answer sheet into marked/unmarked answers grouped into questions,
 * then grades them against a solution string. rellenar reads each box with leerCasilla and splits
 * the boxes into questions by line and spacing, filling preguntas. getCodificacion flattens
 * preguntas into a T/F string with '*' after each question. getCorreccion and getPuntuacion both
 * rebuild that string and use mismaEstructura to check that the other string has its '*'
 * separators in the same places. So rellenar must run before any of the string or scoring methods.
 */
package com.rennobex.tester;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Rect;
import org.opencv.imgproc.Imgproc;

public class Test implements Cloneable
{
    /**
     * Holds the questions in box order. rellenar clears and refills it, and every string and
     * scoring method reads it.
     */
    List<Pregunta> preguntas=new ArrayList<Pregunta>();

    public List<Pregunta> getPreguntas() {
        return preguntas;
    }
    public void setPreguntas(List<Pregunta> preguntas) {
        this.preguntas = preguntas;
    }
    public void borrar()
    {
        preguntas.clear();
    }
    public void rellenar(Mat entrada, List<Rect> casillas)
    {
        // Clears first, so an empty or null box list leaves no questions.
        borrar();
        int distanciaEntreCasillas=0;
        boolean mismaLinia=true;
        boolean mismoGrupo=true;
        if(casillas!=null&&casillas.size()>0)
        {
            Pregunta pregunta = new Pregunta();
            preguntas.add(pregunta);
            Opcion opcionAnterior=null;

            for (int c = 0; c < casillas.size(); c++) {
                Rect casilla = casillas.get(c);
                boolean valor = leerCasilla(entrada, casilla);
                Opcion opcion = new Opcion(valor, casilla);
                if (opcionAnterior != null) {
                    mismaLinia = opcion.mismaLinia(opcionAnterior);
                }
                // The group check needs distanciaEntreCasillas, which is only known once the first
                // two boxes have been read at c == 1.
                if (opcionAnterior != null && c > 1) {
                    mismoGrupo = opcion.mismoGrupo(opcionAnterior,distanciaEntreCasillas);
                }
                if (mismaLinia && !mismoGrupo) {
                    pregunta = new Pregunta();
                    preguntas.add(pregunta);
                }
                if (!mismaLinia) {
                    pregunta = new Pregunta();
                    preguntas.add(pregunta);
                }
                pregunta.addOpcion(opcion);
                opcionAnterior=opcion;
                // The first two boxes must fall in one question. They set the reference spacing,
                // and if they split, the whole result is dropped and left empty.
                if(c==1)
                {
                    if(pregunta.getNumeroOpciones()!=2) {
                        preguntas.clear();
                        return;
                    }
                    distanciaEntreCasillas=pregunta.getOpcion(0).distancia(pregunta.getOpcion(1));
                }

            }
        }

    }

    // A box counts as marked when its thresholded interior yields at least three contours
    public boolean leerCasilla(Mat entrada, Rect casilla)
    {
        Rect rectCorregida=new Rect();
        reducirBB(casilla,rectCorregida);
        // submat shares pixels with entrada, so the in-place threshold below also changes those
        // pixels of the input image.
        Mat recorte=entrada.submat(rectCorregida);
        boolean res=false;
        List<MatOfPoint> contorno=new ArrayList<MatOfPoint>();
        Mat hierarchy=new Mat();
        // With THRESH_OTSU the given threshold of 0 is ignored, and Otsu picks the level from the
        // crop's histogram.
        Imgproc.threshold(recorte,recorte,0,255,
                Imgproc.THRESH_OTSU);
        Imgproc.findContours(recorte,contorno,hierarchy,Imgproc.RETR_LIST,Imgproc.CHAIN_APPROX_SIMPLE);

        res=contorno.size()>=3;
        recorte.release();
        hierarchy.release();
        for(MatOfPoint c:contorno)
            c.release();
        return res;
    }
    void reducirBB(Rect entrada, Rect salida)
    {
        double margen=0.2;
        // The int cast rounds down, so a 50-pixel-wide box loses 10 on each side and keeps 30,
        // while a box under 5 pixels wide gets no horizontal margin.
        int margenHorizontal=(int)(entrada.width*margen);
        int margenVertical=(int)(entrada.height*margen);
        salida.x=entrada.x+margenHorizontal;
        salida.y=entrada.y+margenVertical;
        salida.width=entrada.width-margenHorizontal*2;
        salida.height=entrada.height-margenVertical*2;

    }

    public int getNumeroPreguntas()
    {
        return preguntas.size();
    }

    public Pregunta getPregunta(int p)
    {
        return preguntas.get(p);
    }
    public String getCodificacion() {
        String codificacion="";
        // Each option adds T if marked or F if not, and each question ends with '*'. Questions of
        // 3 and 2 options could give "TFF*FT*".
        for(int p=0;p<getNumeroPreguntas();p++)
        {
            Pregunta pregunta=getPregunta(p);
            for(int r=0;r<pregunta.getNumeroOpciones();r++)
            {
                Opcion opcion=pregunta.getOpcion(r);
                boolean valor=opcion.getValor();
                if(valor) codificacion+="T";
                else codificacion+="F";
            }
            codificacion+="*";
        }
        return codificacion;
    }
    public String getCorreccion(String solucion) {

        String codificacion=getCodificacion();
        String correccion="";
        // The solution string uses T for a correct option. A marked option copies the solution
        // letter and an unmarked one lowercases it, so "TF*" against "FT*" gives "Ft*". On a
        // structure mismatch the result is empty.
        if(mismaEstructura(solucion)) {
            for(int i=0;i<codificacion.length();i++)
            {
                switch (codificacion.charAt(i))
                {
                    case '*':
                        correccion+="*";
                        break;
                    case 'F':
                        correccion+=(""+solucion.charAt(i)).toLowerCase();
                        break;
                    case 'T':
                        correccion+=solucion.charAt(i);
                        break;
                }
            }
        }
        return correccion;
    }
    public boolean mismaEstructura(String solucion)
    {
        String codificacion=getCodificacion();
        boolean res;
        // Both strings must have equal length and put '*' at exactly the same positions. Two empty
        // strings match.
        if(codificacion.length()==solucion.length()) {
            res=true;
        } else res=false;

        if(res) {
            for(int i=0;i<codificacion.length();i++)
            {
                if(codificacion.charAt(i)=='*'||solucion.charAt(i)=='*')
                {
                    if(res&&codificacion.charAt(i)=='*'&&solucion.charAt(i)=='*')res=true;
                    else res=false;
                }
            }
        }
        return res;
    }
    public double getPuntuacion(double puntuacionMaxima,String correccion, boolean puntuacionNegativaPermitida) {

        double puntuacion=0;
        double numeroPreguntas=getNumeroPreguntas();
        double opciones=0;
        double opcionesValidas=0;
        double aciertos=0;
        double errores=0;
        double respuestas=0;
        // With no questions this divides by zero, but the encoding is then empty, so the loop adds
        // nothing and the score stays 0.
        double valorPregunta=puntuacionMaxima/numeroPreguntas;
        String codificacion=getCodificacion();
        if(mismaEstructura(correccion)) {
            for(int i=0;i<codificacion.length();i++)
            {
                switch (correccion.charAt(i))
                {
                    case '*':
                        // A question scores only if it has a correct option and a marked one. With
                        // maximum 10 and two questions, each is worth 5. "Tff*" scores 1/1*5 = 5,
                        // and "Ftf*" scores 0 - 1/2*5 = -2.5.
                        if(opcionesValidas>0&&respuestas>0)puntuacion+=(aciertos/opcionesValidas*valorPregunta)-(errores/(opciones-1)*valorPregunta);
                        opciones=0;
                        opcionesValidas=0;
                        respuestas=0;
                        aciertos=0;
                        errores=0;
                        break;
                    case 'F':
                        opciones++;
                        respuestas++;
                        errores++;
                        break;
                    case 'T':
                        opciones++;
                        opcionesValidas++;
                        respuestas++;
                        aciertos++;
                        break;
                    case 'f':
                        opciones++;
                        break;
                    case 't':
                        opciones++;
                        opcionesValidas++;
                        break;
                }
            }


        }
        // The floor at zero applies only to the total, so negative questions still cancel positive
        // ones before clamping.
        if(!puntuacionNegativaPermitida) puntuacion=Math.max(0,puntuacion);
        return puntuacion;
    }

}
