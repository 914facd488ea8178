// Stand-in for androidx.work (WorkManager), not served by the registries reached here: the network a work needs.
package androidx.work;

public enum NetworkType {
    /**
     * Only CONNECTED, unlike androidx.work's several network types.
     */
    CONNECTED
}
