package ru.cydatia.sdk;

/**
 * getInstance().isActive == false => requests are allowed
 * getInstance().isActive == true => requests are blocked for a specific duration
 */
class CircuitBreaker {

    private static final CircuitBreaker INSTANCE = new CircuitBreaker();

    /**
     * Counts failures only while the breaker is off. turnOff resets it to 0.
     */
    private int failureCount = 0;

    /**
     * Static entry point so a posted task can switch the breaker off.
     */
    public static void reset(CircuitBreaker circuitBreaker) {
        circuitBreaker.turnOff();
    }

    public static CircuitBreaker getInstance() {
        return INSTANCE;
    }


    private Boolean active = false; // "Turn on" criterion - failure count exceeds the value of ConfigurationKey.MAX_RETRIES_COUNT

    private CircuitBreaker() {
    }

    private void turnOff() {
        this.failureCount = 0;
        this.active = false;
        Logger.logDebug("CircuitBreaker turned off");
    }

     /**
     * @return circuit breaker active status
     */
    public Boolean isActive() {
        return this.active;
    }

    /**
     * If Circuit breaker is off, increase failureCount and compare it to ConfigurationKey.MAX_RETRIES_COUNT.
     * If the threshold is surpassed, the breaker becomes active for a time randomly selected from the
     * [0.2 * MAX_REQUEST_DELAY, 2 * MAX_REQUEST_DELAY] segment (MAX_REQUEST_DELAY in seconds).
     */
    public void recordFailure() {
        if (this.active) {
            return; // Only counting failures if circuit breaker is off
        }
        failureCount++;
        // Throws NumberFormatException if the configured value is not an integer.
        int retriesCount = Integer.parseInt(SessionConfig.getConfigValue(ConfigurationKey.MAX_RETRIES_COUNT));
        // Trips on the failure after the limit. With a limit of 3, the fourth failure activates
        // the breaker.
        if (failureCount > retriesCount) {
            this.active = true;
            // For example, MAX_REQUEST_DELAY "10" gives 10000 ms times a factor in [0.2, 2), so
            // about 2000 to 20000 ms.
            int timeoutMillis = Math.round(SdkUtils.secondsToMillis(SessionConfig.getConfigValue(ConfigurationKey.MAX_REQUEST_DELAY)) * SdkUtils.randomFloat(0.2f, 2));

            Logger.logError("CircuitBreaker is Active - all requests are blocked for " + timeoutMillis + " milliseconds");

            // Turn off circuit breaker some time after
            CybertonicaManager.getInstance().postDelayed(new MultiRunnable(0, this), timeoutMillis);
        }
    }
}
