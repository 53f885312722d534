/*
 * Shows a plain-text benchmark summary with Exit and Restart buttons. showResult prefers a summary
 * already saved through RefineryUtils. Only when that is empty does it compose one from the stored
 * on-screen and off-screen FPS plus three string extras set by startWithResult, and then save it.
 * Restart hands off to RefineryUtils.startRefineryActivity without finishing this screen.
 */
package com.obmedor.benchmark.full;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.obmedor.benchmark.full.gpu.RefineryUtils;
import com.obmedor.benchmark.full.utils.ActivityHelper;

public class TestResultActivity extends Activity implements View.OnClickListener {

    /**
     * Once a non-empty summary is saved, intent extras are ignored. A later startWithResult call
     * with new coastline text still shows the first saved summary.
     */
    private void showResult() {

        Intent startIntent = getIntent();
        if(startIntent == null)
            return;
        String resultShow = RefineryUtils.getTestResultShow(this);
        if(TextUtils.isEmpty(resultShow)){
            float onFps = RefineryUtils.getOnFps(this);
            float offFps = RefineryUtils.getOffFps(this);
            // The scene line appears if either FPS is positive. For example, on=0 and off=42.5
            // gives "onscreen fps= 0.0,\toffscreen fps= 42.5".
            if(offFps>0 || onFps>0){
                resultShow += "scene Refinery: \n";
                resultShow += "\tonscreen fps= "+onFps + ",\toffscreen fps= " + offFps + "\n";
            }

            // The coastline and terracotta texts are appended verbatim with no separator, while
            // info gets a trailing newline.
            String resultCoastline = startIntent.getStringExtra(Extra_Coastline);
            if(!TextUtils.isEmpty(resultCoastline)){
                resultShow += resultCoastline;
            }
            String resultTerracotta = startIntent.getStringExtra(Extra_Terracotta);
            if(!TextUtils.isEmpty(resultTerracotta)){
                resultShow += resultTerracotta;
            }

            String info = startIntent.getStringExtra(Extra_Info);
            if(!TextUtils.isEmpty(info)){
                resultShow += info + "\n";
            }

            // An empty summary is saved as well, so the next visit composes it again.
            RefineryUtils.saveTestResult(this, resultShow);
        }

        // When nothing was produced, the TextView keeps whatever text the layout gave it.
        if(!TextUtils.isEmpty(resultShow)) {
            TextView testResultShow = findViewById(R.id.testResultShow);
            testResultShow.setText(resultShow);
        }
    }

    private static final String Extra_Coastline = "Extra_Coastline";
    private static final String Extra_Terracotta = "Extra_Terracotta";
    private static final String Extra_Info = "Extra_Info";

    /**
     * A null argument leaves its extra null, and showResult then skips that part.
     */
    public static void startWithResult(Context context, String coastline, String terracotta, String info){
        Intent startIntent = new Intent(context, TestResultActivity.class);
        startIntent.putExtra(Extra_Coastline, coastline);
        startIntent.putExtra(Extra_Terracotta, terracotta);
        startIntent.putExtra(Extra_Info, info);
        context.startActivity(startIntent);
    }

    private void bindButtons() {
        findViewById(R.id.testResultExit).setOnClickListener(this);
        findViewById(R.id.testResultRestart).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.testResultExit:{
                finish();
            }
            break;

            case R.id.testResultRestart:{
                // This activity is not finished, so it stays beneath the restarted benchmark.
                RefineryUtils.startRefineryActivity(this);
            }
            break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityHelper.init(this);
        setContentView(R.layout.activity_test_result);
        bindButtons();
        showResult();
    }

}
