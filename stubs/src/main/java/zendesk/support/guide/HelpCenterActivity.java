/*
 * Stand-in for Zendesk's support SDK (a support service, not rebuilt): a plain help screen,
 * declared in the app's manifest.
 */
package zendesk.support.guide;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

public class HelpCenterActivity extends Activity {
    public static Builder builder() {
        return new Builder();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText("Help");
        setContentView(text);
    }

    public static class Builder {
        public void show(Context context) {
            context.startActivity(new Intent(context, HelpCenterActivity.class));
        }
    }
}
