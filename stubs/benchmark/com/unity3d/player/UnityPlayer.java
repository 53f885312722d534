package com.unity3d.player;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * Stand-in for the Unity engine's player view (the engine is a host program, not rebuilt here). It runs no scene:
 * it shows a plain dark panel that says whether the player runs, is paused or has quit, so that
 * UnityPlayerActivity's own code runs around it. The engine's calls into the activity (SendUnityMessage,
 * unityResult, FinishUnity, the getters) are what a real scene would make.
 */
public class UnityPlayer extends View {
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String status = "running";

    public UnityPlayer(Context context) {
        super(context);
        setBackgroundColor(Color.rgb(0x22, 0x22, 0x22));
        text.setColor(Color.WHITE);
        text.setTextSize(18 * getResources().getDisplayMetrics().density);
        text.setTextAlign(Paint.Align.CENTER);
        setFocusable(true);
    }

    public void pause() {
        show("paused");
    }

    public void resume() {
        show("running");
    }

    public void quit() {
        show("quit");
    }

    /**
     * The configuration is ignored and the panel only redraws, while Unity's player passes the
     * change on to its engine.
     */
    public void configurationChanged(Configuration configuration) {
        invalidate();
    }

    /**
     * Losing focus does nothing here, unlike in Unity's player.
     */
    public void windowFocusChanged(boolean hasFocus) {
        if (hasFocus) requestFocus();
    }

    private void show(String newStatus) {
        status = newStatus;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawText("Unity player (" + status + ")", getWidth() / 2f, getHeight() / 2f, text);
    }
}
