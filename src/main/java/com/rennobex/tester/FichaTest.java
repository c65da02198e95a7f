/*
 * Holds the data of one stored test (title, description, creator, question count, creation time,
 * encoded solution and an active flag) behind plain getters and setters. Instances come from the
 * three constructors or from FichaTestBuilder, which gives every field that is not set an empty,
 * zero or false default.
 */
package com.rennobex.tester;

public class FichaTest {

    private String titulo;
    private String descripcion;
    private String creador;
    private int numeroPreguntas;
    private long fechaCreacion;
    private String solucion;
    private boolean activo;

    /**
     * Only the title and solution are set; the other strings stay null, the numbers zero and
     * activo false.
     */
    public FichaTest(String titulo, String solucion) {
        this.titulo = titulo;
        this.solucion = solucion;
    }

    /**
     * Leaves every field at its Java default, with all strings null.
     */
    public FichaTest() {}

    public FichaTest(String titulo, String descripcion, String creador, int numeroPreguntas, long fechaCreacion, String solucion, boolean activo) {
        this.titulo = titulo;
        this.descripcion = descripcion;
        this.creador = creador;
        this.numeroPreguntas = numeroPreguntas;
        this.fechaCreacion = fechaCreacion;
        this.solucion = solucion;
        this.activo = activo;
    }

    public String getTitulo() {
        return titulo;
    }

    public void setTitulo(String titulo) {
        this.titulo = titulo;
    }

    public String getDescripcion() {
        return descripcion;
    }

    public void setDescripcion(String descripcion) {
        this.descripcion = descripcion;
    }

    public String getCreador() {
        return creador;
    }

    public void setCreador(String creador) {
        this.creador = creador;
    }

    public int getNumeroPreguntas() {
        return numeroPreguntas;
    }

    public void setNumeroPreguntas(int numeroPreguntas) {
        this.numeroPreguntas = numeroPreguntas;
    }

    public long getFechaCreacion() {
        return fechaCreacion;
    }

    public void setFechaCreacion(long fechaCreacion) {
        this.fechaCreacion = fechaCreacion;
    }

    public String getSolucion() {
        return solucion;
    }

    public void setSolucion(String solucion) {
        this.solucion = solucion;
    }

    public boolean isActivo() {
        return activo;
    }

    public void setActivo(boolean activo) {
        this.activo = activo;
    }

    public static class FichaTestBuilder{

        private String titulo;
        private String descripcion;
        private String creador;
        private int numeroPreguntas;
        private long fechaCreacion;
        private String solucion;
        private boolean activo;

        /**
         * Strings start empty rather than null and numbers at zero, so build gives a complete
         * object even when few with-methods are called; fechaCreacion gets 0 from its Java
         * default.
         */
        public FichaTestBuilder() {

            this.titulo ="";
            this.descripcion = "";
            this.creador = "";
            this.numeroPreguntas = 0;
            this.solucion = "";
            this.activo = false;
        }

        public FichaTestBuilder withTitulo(final String titulo) {
            this.titulo = titulo;
            return this;
        }

        public FichaTestBuilder withDescripcion(final String descripcion) {
            this.descripcion = descripcion;
            return this;
        }

        public FichaTestBuilder withCreador(final String creador) {
            this.creador = creador;
            return this;
        }

        public FichaTestBuilder withNumeroPreguntas(final int numeroPreguntas) {
            this.numeroPreguntas = numeroPreguntas;
            return this;
        }

        public FichaTestBuilder withFechaCreacion(final long fechaCreacion) {
            this.fechaCreacion = fechaCreacion;
            return this;
        }

        public FichaTestBuilder withSolucion(final String solucion) {
            this.solucion = solucion;
            return this;
        }

        /**
         * Named like a getter, but it sets the flag and returns the builder for chaining.
         */
        public FichaTestBuilder isActivo(boolean activo) {
            this.activo = activo;
            return this;
        }

        /**
         * Each call makes a new FichaTest from the current values, so one builder can produce
         * several objects.
         */
        public FichaTest build(){

            return new FichaTest(titulo, descripcion, creador, numeroPreguntas, fechaCreacion, solucion, activo);
        }
    }
}
