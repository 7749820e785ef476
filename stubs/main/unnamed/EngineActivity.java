// Stand-in for the Flutter engine's host activity (the Flutter engine can't be had here).
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/** Creates the engine in onCreate and hands it to configureFlutterEngine. */
public class EngineActivity extends Activity {
    public Engine engine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        engine = new Engine();
        configureFlutterEngine(engine);
    }

    public void configureFlutterEngine(Engine flutterEngine) {
    }

    /**
     * These only call Activity, where FlutterActivity also passes them on to the engine's plugins.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
