package model;

/** Datos de acceso del administrador: correo y contraseña. */
public final class Credentials {
    public final String email;
    public final String password;

    public Credentials(String email, String password) {
        this.email = email;
        this.password = password;
    }
}
