package yo.lib.skyeraser.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * Stand-in for the sky-eraser editor, which is not part of this project: opened for a landscape,
 * it finishes at once, reporting the landscape saved as it was (RESULT_OK, the landscape id as
 * data, extra_has_changes true).
 */
public class SkyEraserActivity extends Activity {
    public static Intent createIntent(Context context, String landscapeId) {
        return new Intent(context, SkyEraserActivity.class).setData(Uri.parse(landscapeId));
    }

    public static void startForResult(Activity activity, String landscapeId, int requestCode) {
        activity.startActivityForResult(createIntent(activity, landscapeId), requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_OK, new Intent().setData(getIntent().getData()).putExtra("extra_has_changes", true));
        finish();
    }
}
