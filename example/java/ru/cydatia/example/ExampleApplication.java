package ru.cydatia.example;

import android.app.Application;

import ru.cydatia.sdk.Cybertonica;

/**
 * An app's Application: hands the library its context and listens for the server's alerts.
 */
public class ExampleApplication extends Application {
    private volatile String latestAlert;

    @Override
    public void onCreate() {
        super.onCreate();
        Cybertonica.getInstance().setApplicationContext(this);
        Cybertonica.getInstance().subscribe(value -> latestAlert = value);
    }

    public String getLatestAlert() {
        return latestAlert;
    }
}
