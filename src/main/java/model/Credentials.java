package model;

/** Datos de acceso del administrador: {@code token} es el correo y {@code device} la contraseña. */
public final class Credentials {
    public final String token;
    public final String device;

    public Credentials(String token, String device) {
        this.token = token;
        this.device = device;
    }
}
