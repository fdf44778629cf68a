/*
 * Screen that shows a fixed label and, in onCreate, starts the library with a fixed team and user
 * id plus the server URL from its intent extra, keeping the returned session id for getSessionId.
 */
package ru.cydatia.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import ru.cydatia.sdk.Cybertonica;

/**
 * An app's screen: starts the library against the server URL it was opened with.
 */
public class MainActivity extends Activity {
    public static final String EXTRA_SERVER_URL = "server_url";
    private String sessionId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText("Example");
        setContentView(text);
        sessionId = Cybertonica.getInstance().start("example-team", getIntent().getStringExtra(EXTRA_SERVER_URL), "user-1");
    }

    public String getSessionId() {
        return sessionId;
    }
}
