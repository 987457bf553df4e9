// Stand-in for Unity's player: the engine is not rebuilt here. This is a plain view that
// UnityPlayerActivity shows as its content, where the game would render.
package com.unity3d.player;

import android.content.Context;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
    public UnityPlayer(Context context) {
        super(context);
    }
}
