// Stand-in for androidx.work (WorkManager), not served by the registries reached here: what a worker is made with.
package androidx.work;

public class WorkerParameters {

    final Data inputData;

    public WorkerParameters(Data inputData) {
        this.inputData = inputData;
    }
}
