// Stand-in for androidx.work (WorkManager), not served by the registries reached here: what must hold before a work runs.
package androidx.work;

public class Constraints {

    final NetworkType requiredNetworkType;

    private Constraints(NetworkType requiredNetworkType) {
        this.requiredNetworkType = requiredNetworkType;
    }

    public static class Builder {
        /**
         * Null unless set in this stub, where androidx.work's Builder defaults to
         * NetworkType.NOT_REQUIRED.
         */
        private NetworkType requiredNetworkType;

        public Builder setRequiredNetworkType(NetworkType networkType) {
            requiredNetworkType = networkType;
            return this;
        }

        public Constraints build() {
            return new Constraints(requiredNetworkType);
        }
    }
}
