package cern.nxcals.ds.importer.common;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.ThreadFactory;

public final class Utils {

    private Utils() {
        throw new IllegalStateException("Utils class should not be instantiated");
    }

    /**
     * @param nameFormat thread name with a %d for the thread number, e.g. "publisher-%d"
     */
    public static ThreadFactory createThreadFactory(String nameFormat) {
        // Guava numbers threads from 0, so the example format's first thread is "publisher-0".
        return new ThreadFactoryBuilder().setNameFormat(nameFormat).build();
    }
}
