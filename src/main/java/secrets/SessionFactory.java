package secrets;

import java.util.List;

public interface SessionFactory {

    Companion COMPANION = Companion.instance;

    ProcessResult create(List<String> likelyApprovalReason, String e, long timeoutMillis);

    final class Companion {
        /**
         * Created once when the class loads; the private constructor prevents any other instance.
         */
        static final Companion instance = new Companion();

        private Companion() {
            // Private constructor for the singleton
        }
    }
}
