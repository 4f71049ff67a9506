/*
 * Callback for a dialog ending with either a message or a ChatThread.
 */
package mtc.ps.openheart.settings;

import mtc.ps.openheart.modules.ChatThread;

public interface OnNewMessageDialogFinish {
    void onDialogDismis(String message);
    void onDialogDismisWithOpend(ChatThread chatThread);
}
