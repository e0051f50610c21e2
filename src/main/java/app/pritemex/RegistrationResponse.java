/*
 * Carries the outcome of a registration request: success is fixed at construction, and the other
 * fields are filled in afterwards.
 */
package app.pritemex;

public class RegistrationResponse {

    public final boolean success;
    public String message;
    public String phoneNumber;
    public String smsBody;
    public String tokenB;
    public int statusCode;
    public String tokenA;


    public RegistrationResponse(boolean success) {
        this.success = success;
    }

    /**
     * code must be a decimal integer string such as 409, or parseInt throws NumberFormatException.
     */
    public void setError(String reason, String code) {
        message = reason;
        statusCode = Integer.parseInt(code);
    }
}
