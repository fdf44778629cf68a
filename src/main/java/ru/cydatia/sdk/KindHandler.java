/*
 * One small object serving three interfaces, with kind choosing the branch: isValid picks a
 * ConfigValidators check for kinds 0 to 2 and the long check otherwise, getValue reads a
 * DeviceCollector value for kinds 5 to 7 and the VM version otherwise, and onValue logs whatever
 * the kind.
 */
package ru.cydatia.sdk;

public final class KindHandler implements ConfigValidator, ValueCallback, JsonFieldUtils.ValueSupplier {
    public final int kind;

    public KindHandler(int kind) {
        this.kind = kind;
    }

    @Override
    public void onValue(String value) {
        SdkUtils.logInfo(value);
    }

    @Override
    public boolean isValid(String value) {
        switch (this.kind) {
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
        switch (this.kind) {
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
