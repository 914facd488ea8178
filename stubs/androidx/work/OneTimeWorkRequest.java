// Stand-in for androidx.work (WorkManager), not served by the registries reached here: a work to run until it ends.
package androidx.work;

public class OneTimeWorkRequest {

    final Class<? extends Worker> workerClass;
    final Data inputData;
    final Constraints constraints;

    private OneTimeWorkRequest(Builder builder) {
        workerClass = builder.workerClass;
        inputData = builder.inputData;
        constraints = builder.constraints;
    }

    /**
     * Takes only input data and constraints, unlike androidx.work's Builder, which also sets tags,
     * initial delay and backoff criteria.
     */
    public static class Builder {
        private final Class<? extends Worker> workerClass;
        private Data inputData = new Data.Builder().build();
        private Constraints constraints = new Constraints.Builder().build();

        public Builder(Class<? extends Worker> workerClass) {
            this.workerClass = workerClass;
        }

        public Builder setInputData(Data inputData) {
            this.inputData = inputData;
            return this;
        }

        public Builder setConstraints(Constraints constraints) {
            this.constraints = constraints;
            return this;
        }

        public OneTimeWorkRequest build() {
            return new OneTimeWorkRequest(this);
        }
    }
}
