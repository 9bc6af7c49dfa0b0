// Stand-in: a bcrypt verifier, handed on to at.favre.lib:bcrypt.
package R;

import at.favre.lib.crypto.bcrypt.BCrypt;

public final class g_2 {

    /** Result of a check: c is true when the password matches the hash. */
    public static final class Result {
        public final boolean c;

        public Result(boolean c) {
            this.c = c;
        }
    }

    /** Checks the password against a bcrypt hash such as "$2a$10$...". */
    public Result c(String hash, char[] password) {
        return new Result(BCrypt.verifyer().verify(password, hash).verified);
    }
}
