// Stand-in for androidx.work (WorkManager), not served by the registries reached here. It runs each enqueued work on
// a background thread once its network constraint holds; a retry, or an unmet constraint, runs it again after a
// backoff that doubles each time; success and failure end it.
package androidx.work;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class WorkManager {

    /**
     * Backoff starts at 10 s here, while androidx.work's default exponential backoff starts at 30
     * s.
     */
    private static final long BACKOFF_MILLIS = 10_000;
    private static final long MAX_BACKOFF_MILLIS = 5 * 60 * 60 * 1000;

    private static final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "WorkManager");
        thread.setDaemon(true);
        return thread;
    });

    private final Context context;

    private WorkManager(Context context) {
        this.context = context;
    }

    public static WorkManager getInstance(Context context) {
        return new WorkManager(context.getApplicationContext());
    }

    /**
     * Work lives only in this process; androidx.work persists it across restarts.
     */
    public void enqueue(OneTimeWorkRequest workRequest) {
        executor.execute(() -> run(workRequest, 0));
    }

    private void run(OneTimeWorkRequest workRequest, int attempt) {
        Worker.Result result;
        // An unmet constraint counts as a retry with backoff here; androidx.work waits for the
        // constraint without spending an attempt.
        if (!constraintsMet(workRequest.constraints)) {
            result = Worker.Result.retry();
        } else {
            try {
                Worker worker = workRequest.workerClass
                        .getConstructor(Context.class, WorkerParameters.class)
                        .newInstance(context, new WorkerParameters(workRequest.inputData));
                result = worker.doWork();
            } catch (ReflectiveOperationException | RuntimeException e) {
                Log.e("WorkManager", "Work failed: " + workRequest.workerClass.getName(), e);
                result = Worker.Result.failure();
            }
        }
        Log.d("WorkManager", workRequest.workerClass.getSimpleName() + " attempt " + attempt + ": " + result);

        if (result == Worker.Result.retry()) {
            long backoff = Math.min(BACKOFF_MILLIS << Math.min(attempt, 20), MAX_BACKOFF_MILLIS);
            executor.schedule(() -> run(workRequest, attempt + 1), backoff, TimeUnit.MILLISECONDS);
        }
    }

    private boolean constraintsMet(Constraints constraints) {
        if (constraints.requiredNetworkType != NetworkType.CONNECTED) {
            return true;
        }
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }
}
