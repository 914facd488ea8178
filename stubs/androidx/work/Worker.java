// Stand-in for androidx.work (WorkManager), not served by the registries reached here: a work that runs on a
// background thread and says how it ended.
package androidx.work;

import android.content.Context;

import androidx.annotation.NonNull;

public abstract class Worker {

    private final Context context;
    private final WorkerParameters workerParams;

    public Worker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        this.context = context.getApplicationContext();
        this.workerParams = workerParams;
    }

    @NonNull
    public final Context getApplicationContext() {
        return context;
    }

    @NonNull
    public final Data getInputData() {
        return workerParams.inputData;
    }

    @NonNull
    public abstract Result doWork();

    /**
     * These results carry no output Data, unlike androidx.work's success and failure, which can.
     */
    public static final class Result {
        private static final Result SUCCESS = new Result("success");
        private static final Result FAILURE = new Result("failure");
        private static final Result RETRY = new Result("retry");

        private final String name;

        private Result(String name) {
            this.name = name;
        }

        public static Result success() {
            return SUCCESS;
        }

        public static Result failure() {
            return FAILURE;
        }

        public static Result retry() {
            return RETRY;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
