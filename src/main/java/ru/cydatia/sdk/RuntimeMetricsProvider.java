/*
 * Supplies one JVM runtime figure chosen by selector: 0 gives the processor count, 1 free memory,
 * 2 max memory and any other value total memory, all in bytes.
 */
package ru.cydatia.sdk;

public final class RuntimeMetricsProvider implements JsonFieldUtils.ValueSupplier {
    public final Runtime runtime;
    public final int selector;

    public RuntimeMetricsProvider(Runtime runtime, int kind) {
        this.selector = kind;
        this.runtime = runtime;
    }

    @Override
    public Object getValue() {
        // The figure is read afresh on each getValue call, not at construction.
        switch (selector) {
            case 0:
                return runtime.availableProcessors();
            case 1:
                return runtime.freeMemory();
            case 2:
                return runtime.maxMemory();
            default:
                return runtime.totalMemory();
        }
    }
}
