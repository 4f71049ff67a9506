/*
 * Callback with one method, onDelete, that receives a list position.
 */
package mtc.ps.openheart.settings;

public interface OnChatThreadDeleted {
    void onDelete(int position);
}
