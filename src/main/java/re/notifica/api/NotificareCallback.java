/*
 * Callback pair a Request reports to: once before sending, once with the Response.
 */
package re.notifica.api;

public interface NotificareCallback
{
    void onStart();
    void onCompleted(Response response);
}
