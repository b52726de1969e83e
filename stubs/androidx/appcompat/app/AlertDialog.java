// Stand-in for androidx.appcompat's AlertDialog, whose AAR needs its own resources and R:
// its Builder hands on to the platform's android.app.AlertDialog.Builder.
package androidx.appcompat.app;

import android.content.Context;

public class AlertDialog {
    public static class Builder extends android.app.AlertDialog.Builder {
        public Builder(Context context) {
            super(context);
        }
    }
}
