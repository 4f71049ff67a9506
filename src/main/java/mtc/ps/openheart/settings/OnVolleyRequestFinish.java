/*
 * Callback taking a response string and service name, for success or error.
 */
package mtc.ps.openheart.settings;

public interface OnVolleyRequestFinish {
    void onVolleyRequestResponse(String response,String serviceName);
    void onVolleyRequestResponseErrorListener(String response,String serviceName);
}
