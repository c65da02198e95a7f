/*
 * procesa takes each grey frame, binarises it, finds box candidates, puts them in reading order
 * and lets Test fill its questions from them. codificacionAnterior and lecturasIguales persist
 * between calls, so one instance must see the frames of one sheet in sequence. The drawing methods
 * paint onto a frame from the state procesa left in test. They therefore come after procesa has
 * filled that test.
 */
package com.rennobex.tester;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

/**
 * Finds the answer boxes of a sheet in a grey frame and draws readings, corrections and scores on
 * the colour frame. Colours are in RGBA order, as the camera frames.
 */
public class Procesador
{
    // Frames in a row with the same coding before a reading counts as stable
    static final int LECTURAS_ESTABLES=5;
    // A box is square within this tolerance of its width/height ratio
    static final double TOLERANCIA_CUADRADO=0.2;
    /**
     * Boxes narrower than this many pixels are dropped.
     */
    static final int LADO_MINIMO=10;

    Scalar colorMarcada=new Scalar(0,0,255);
    Scalar colorVacia=new Scalar(255,204,0);
    Scalar colorAcierto=new Scalar(102,153,0);
    Scalar colorError=new Scalar(204,0,0);
    Scalar colorOmitida=new Scalar(255,136,0);
    Scalar colorTexto=new Scalar(0,0,0);

    /**
     * The last frame's coding and how many frames in a row have repeated it; both are kept across
     * procesa calls.
     */
    String codificacionAnterior="";
    int lecturasIguales=0;

    /**
     * Binarises gris into salida, reads the boxes into test and returns true once the same
     * non-empty coding has been read in LECTURAS_ESTABLES frames in a row; then counts afresh.
     */
    public boolean procesa(Mat gris, Mat salida, Test test)
    {
        // Otsu chooses the threshold from the histogram, so the 0 passed is ignored. The inverted
        // output makes dark ink non-zero, which is what findContours traces.
        Imgproc.threshold(gris,salida,0,255,Imgproc.THRESH_BINARY_INV|Imgproc.THRESH_OTSU);
        test.rellenar(gris,ordenar(buscarCasillas(salida)));

        String codificacion=test.getCodificacion();
        // Example: codings A, A, A, A, A give counts 1, 2, 3, 4, 5, and the fifth frame returns
        // true. An empty coding always sets the count to 1, so it can never become stable.
        if(!codificacion.isEmpty()&&codificacion.equals(codificacionAnterior)) lecturasIguales++;
        else lecturasIguales=1;
        codificacionAnterior=codificacion;

        if(lecturasIguales>=LECTURAS_ESTABLES)
        {
            // After a stable reading is reported, another full run of LECTURAS_ESTABLES equal
            // frames is needed before procesa returns true again.
            codificacionAnterior="";
            lecturasIguales=0;
            return true;
        }
        return false;
    }

    /**
     * Keeps the four-cornered convex contours whose bounding box is about square, neither tiny nor
     * a quarter of the frame. A box border gives an inner and an outer contour: only the first
     * found of those is kept.
     */
    List<Rect> buscarCasillas(Mat binaria)
    {
        List<MatOfPoint> contornos=new ArrayList<MatOfPoint>();
        Mat jerarquia=new Mat();
        // RETR_LIST returns every contour with no nesting, so both borders of each box appear. The
        // hierarchy is never read, so it is freed at once.
        Imgproc.findContours(binaria,contornos,jerarquia,Imgproc.RETR_LIST,Imgproc.CHAIN_APPROX_SIMPLE);
        jerarquia.release();

        List<Rect> casillas=new ArrayList<Rect>();
        for(MatOfPoint contorno:contornos)
        {
            MatOfPoint2f curva=new MatOfPoint2f(contorno.toArray());
            // Each Mat holds native memory that release frees, so every temporary is released
            // inside the loop.
            contorno.release();
            MatOfPoint2f aproximacion=new MatOfPoint2f();
            // The tolerance is 5% of the perimeter. A 40-pixel box has a perimeter of 160, so
            // points within 8 pixels collapse and the outline reduces to four corners.
            Imgproc.approxPolyDP(curva,aproximacion,0.05*Imgproc.arcLength(curva,true),true);
            MatOfPoint esquinas=new MatOfPoint(aproximacion.toArray());
            curva.release();
            aproximacion.release();
            boolean cuadrilatero=esquinas.total()==4&&Imgproc.isContourConvex(esquinas);
            // The bounding box is taken before the shape check so that esquinas is released in one
            // place before any continue.
            Rect casilla=Imgproc.boundingRect(esquinas);
            esquinas.release();
            if(!cuadrilatero) continue;

            // Example: 40x44 gives 0.909, which differs from 1 by 0.091 and is kept; 40x60 gives
            // 0.667 and is dropped. In an 800x400 frame the area limit is 80000.
            double proporcion=(double)casilla.width/casilla.height;
            if(Math.abs(proporcion-1)>TOLERANCIA_CUADRADO||casilla.width<LADO_MINIMO
                    ||casilla.area()>binaria.total()/4) continue;

            // The inner contour of a border lies inside the outer one, so its centre falls within
            // whichever of the two was kept first.
            Point centro=new Point(casilla.x+casilla.width/2,casilla.y+casilla.height/2);
            boolean repetida=false;
            for(Rect otra:casillas)
            {
                if(otra.contains(centro)) repetida=true;
            }
            if(!repetida) casillas.add(casilla);
        }
        return casillas;
    }

    /**
     * Reading order: rows top to bottom, two boxes sharing a row as Opcion.mismaLinia reads it,
     * then left to right.
     */
    List<Rect> ordenar(List<Rect> casillas)
    {
        Collections.sort(casillas,new Comparator<Rect>() {
            @Override
            public int compare(Rect a, Rect b) {
                // Subtraction is fine here, since pixel coordinates are too small to overflow.
                return a.y-b.y;
            }
        });
        List<Rect> ordenadas=new ArrayList<Rect>();
        int inicioFila=0;
        // c goes one past the last index so the final row is flushed too. A row ends at the first
        // box that is not on the line of the row's first box. An empty list returns empty, and a
        // single box forms one row.
        for(int c=1;c<=casillas.size();c++)
        {
            if(c==casillas.size()||!new Opcion(false,casillas.get(c)).mismaLinia(new Opcion(false,casillas.get(inicioFila))))
            {
                List<Rect> fila=new ArrayList<Rect>(casillas.subList(inicioFila,c));
                Collections.sort(fila,new Comparator<Rect>() {
                    @Override
                    public int compare(Rect a, Rect b) {
                        return a.x-b.x;
                    }
                });
                ordenadas.addAll(fila);
                inicioFila=c;
            }
        }
        return ordenadas;
    }

    public void dibujarCasillas(Mat salida, Test test)
    {
        for(int p=0;p<test.getNumeroPreguntas();p++)
        {
            Pregunta pregunta=test.getPregunta(p);
            for(int r=0;r<pregunta.getNumeroOpciones();r++)
            {
                Opcion opcion=pregunta.getOpcion(r);
                // Marked boxes are drawn in colorMarcada and empty ones in colorVacia.
                dibujarCasilla(salida,opcion.getCasilla(),opcion.getValor()?colorMarcada:colorVacia);
            }
        }
    }

    /**
     * correccion has one letter per option and '*' per question, as Test.getCorreccion gives it:
     * hits (T), errors (F) and missed answers (t) get their colour, f stays plain.
     */
    public void dibujarCorreccion(Mat salida, Test test, String correccion)
    {
        // i walks correccion across every question. For two questions of two options, "TF*Ft*"
        // reads options at 0, 1, 3 and 4, and the '*' at 2 and 5 are skipped.
        int i=0;
        for(int p=0;p<test.getNumeroPreguntas();p++)
        {
            Pregunta pregunta=test.getPregunta(p);
            for(int r=0;r<pregunta.getNumeroOpciones();r++)
            {
                Rect casilla=pregunta.getOpcion(r).getCasilla();
                // 'f' and any other letter draw nothing.
                switch (correccion.charAt(i))
                {
                    case 'T':
                        dibujarCasilla(salida,casilla,colorAcierto);
                        break;
                    case 'F':
                        dibujarCasilla(salida,casilla,colorError);
                        break;
                    case 't':
                        dibujarCasilla(salida,casilla,colorOmitida);
                        break;
                }
                i++;
            }
            // salta el '*' de fin de pregunta
            i++;
        }
    }

    void dibujarCasilla(Mat salida, Rect casilla, Scalar color)
    {
        // The outline is 3 pixels thick.
        Imgproc.rectangle(salida,casilla.tl(),casilla.br(),color,3);
    }

    public void mostrarTitulo(Mat salida, String titulo, String username, String fecha)
    {
        // The title's baseline is 30 pixels from the top, and the user and date line's baseline is
        // 60.
        Imgproc.putText(salida,titulo,new Point(10,30),Imgproc.FONT_HERSHEY_SIMPLEX,1,colorTexto,2);
        Imgproc.putText(salida,username+"   "+fecha,new Point(10,60),Imgproc.FONT_HERSHEY_SIMPLEX,0.7,colorTexto,2);
    }

    /**
     * Writes e.g. "7.5/10" near the bottom, in the passing colour from half of the maximum up.
     */
    public void mostrarPuntuacion(Mat salida, double puntuacion, double puntuacionMaxima)
    {
        // Locale.US keeps the decimal point a '.' whatever the device locale.
        String texto=String.format(Locale.US,"%.1f/%.0f",puntuacion,puntuacionMaxima);
        // With a maximum of 10, a score of 5.0 is drawn in colorAcierto and 4.9 in colorError.
        Scalar color=puntuacion>=puntuacionMaxima/2?colorAcierto:colorError;
        // The baseline sits 20 pixels above the bottom edge.
        Imgproc.putText(salida,texto,new Point(10,salida.rows()-20),Imgproc.FONT_HERSHEY_SIMPLEX,1.5,color,3);
    }
}
