// Stand-in for the game activity of the com.tpcstld.twozerogame library, which no registry
// serves. The About screen opens it through n(Context); this plain activity only says what it
// stands in for.
package com.tpcstld.twozerogame;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

public class GameActivity extends Activity {

    public static void n(Context context) {
        Intent intent = new Intent(context, GameActivity.class);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText("2048 (stand-in for com.tpcstld.twozerogame.GameActivity)");
        setContentView(text);
    }
}
