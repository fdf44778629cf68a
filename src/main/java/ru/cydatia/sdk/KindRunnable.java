package ru.cydatia.sdk;

public final class KindRunnable implements ConfigValidator, ValueCallback, JsonFieldUtils.ValueSupplier {
    public final int a;

    public KindRunnable(int kind) {
        this.a = kind;
    }

    @Override
    public void onValue(String value) {
        SdkUtils.logInfo(value);
    }

    @Override
    public boolean isValid(String value) {
        switch (this.a) {
            case 0:
                return ConfigValidators.validateEnabledState(value);
            case 1:
                return ConfigValidators.validateAny(value);
            case 2:
                return ConfigValidators.validateDouble(value);
            default:
                return ConfigValidators.validateLong(value);
        }
    }

    @Override
    public Object getValue() {
        switch (this.a) {
            case 5:
                return DeviceCollector.readBluetoothName();
            case 6:
                return DeviceCollector.readTotalDiskBytes();
            case 7:
                return DeviceCollector.readFreeDiskBytes();
            default:
                return DeviceCollector.readVmVersion();
        }
    }
}
