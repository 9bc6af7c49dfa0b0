/*
 * Immutable value holding the details from a successful activation: the POS URL, plan, admin
 * credentials and print agent token. Only posUrl must be non-null when the object is built; the
 * other four may be null. Equality, hashing and the text form all cover the same five fields in
 * the same order, so two instances with equal fields compare and hash alike.
 */
package app.offline;

import runtime.Checks;
import support.FontFileUtils;

public final class ActivadoState extends FontFileUtils {

    public final String posUrl;
    public final String plan;
    public final String adminEmail;
    public final String adminPassword;
    public final String printAgentToken;

    public ActivadoState(String posUrl, String plan, String adminEmail, String adminPassword, String printAgentToken) {
        // posUrl is the only field checked here; the other four are stored as given, nulls
        // included.
        Checks.checkParameterNotNull(posUrl, "posUrl");
        this.posUrl = posUrl;
        this.plan = plan;
        this.adminEmail = adminEmail;
        this.adminPassword = adminPassword;
        this.printAgentToken = printAgentToken;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ActivadoState)) {
            return false;
        }
        ActivadoState other = (ActivadoState) obj;
        // Each field is compared with the null-aware helper in declaration order, and the first
        // mismatch ends the check.
        if (!Checks.areEqual(this.posUrl, other.posUrl)) {
            return false;
        }
        if (!Checks.areEqual(this.plan, other.plan)) {
            return false;
        }
        if (!Checks.areEqual(this.adminEmail, other.adminEmail)) {
            return false;
        }
        if (!Checks.areEqual(this.adminPassword, other.adminPassword)) {
            return false;
        }
        return Checks.areEqual(this.printAgentToken, other.printAgentToken);
    }

    @Override
    public final int hashCode() {
        // Fields are folded with the multiply-by-31 scheme in the same order as equals. A null
        // email, password or token adds 0, so with all three null the result is (posUrl.hashCode()
        // * 31 + plan.hashCode()) * 31^3.
        int hashCode = ((this.posUrl.hashCode() * 31) + this.plan.hashCode()) * 31;
        String email = this.adminEmail;
        int withEmail = (hashCode + (email == null ? 0 : email.hashCode())) * 31;
        String password = this.adminPassword;
        int withPassword = (withEmail + (password == null ? 0 : password.hashCode())) * 31;
        String token = this.printAgentToken;
        return withPassword + (token != null ? token.hashCode() : 0);
    }

    @Override
    public final String toString() {
        return "Activado(posUrl=" + this.posUrl + ", plan=" + this.plan + ", adminEmail=" + this.adminEmail + ", adminPassword=" + this.adminPassword + ", printAgentToken=" + this.printAgentToken + ")";
    }
}
