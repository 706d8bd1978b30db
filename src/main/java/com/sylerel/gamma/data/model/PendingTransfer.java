/*
 * Holds one transfer's id, URL, local path and size, all set by the only constructor.
 */
package com.sylerel.gamma.data.model;

public final class PendingTransfer {
    private int transferId = -1;
    public String url = null;
    public String path = null;
    public long size = -1;

    public PendingTransfer(int transferId, String url, String path, long size) {
        this.transferId = transferId;
        this.url = url;
        this.path = path;
        this.size = size;
    }
}
