/*
 * Identifies an edition by its UUID and nests an immutable snapshot of that edition's download
 * progress.
 */
package fi.selbenix.booklibrary;

import java.util.UUID;

/**
 * A book's e-paper edition, named by its id in the editions library.
 */
public class Edition {
    /**
     * Fixed at construction, with no setter.
     */
    private final UUID uuid;

    public Edition(UUID uuid) {
        this.uuid = uuid;
    }

    public UUID getUuid() {
        return uuid;
    }

    /**
     * A running download: a progress below 0 means that it has not reported any yet.
     */
    public static class LoadingState {
        private final float progress;
        private final long downloadedBytes;
        private final long expectedTotalBytes;
        private final boolean isBeingPreparedForPresentation;

        /**
         * Every field is final, so each progress update needs a new LoadingState.
         */
        public LoadingState(float progress, long downloadedBytes, long expectedTotalBytes, boolean isBeingPreparedForPresentation) {
            this.progress = progress;
            this.downloadedBytes = downloadedBytes;
            this.expectedTotalBytes = expectedTotalBytes;
            this.isBeingPreparedForPresentation = isBeingPreparedForPresentation;
        }

        public float getProgress() {
            return progress;
        }

        public long getDownloadedBytes() {
            return downloadedBytes;
        }

        public long getExpectedTotalBytes() {
            return expectedTotalBytes;
        }

        public boolean isBeingPreparedForPresentation() {
            return isBeingPreparedForPresentation;
        }
    }
}
