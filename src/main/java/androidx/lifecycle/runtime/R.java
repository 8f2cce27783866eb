package androidx.lifecycle.runtime;

public final class R {
    private R() {}

    public static final class id {
        private id() {}

        /**
         * Local view identifier for resolving {@link
         * LifecycleOwner}.
         */
        public static final int view_tree_lifecycle_owner = 0x7f0803b2;
    }
}
