/*
 * Runnable that delivers one result code and payload to its owner's listener when run.
 * FileOpener.postCallback builds it and hands it to its executor.
 */
package app.download;

import java.io.Serializable;

public final class NotifyTask implements Runnable {
    /**
     * Holds the result code that is passed on to onResult.
     */
    public final int dataSize;
    public final Serializable command;
    public final FileOpener owner;

    public NotifyTask(FileOpener owner, int dataSize, Serializable command) {
        this.owner = owner;
        this.dataSize = dataSize;
        this.command = command;
    }

    @Override // java.lang.Runnable
    public final void run() {
        Listener listener = this.owner.callback;
        listener.onResult(this.dataSize, this.command);
    }
}
