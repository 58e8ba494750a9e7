/* Stand-in for GeckoView (a browser engine Maven Central does not serve): a plain Android view
 * that holds its session and draws nothing. */
package org.mozilla.geckoview;

import android.content.Context;
import android.widget.FrameLayout;

public class GeckoView extends FrameLayout {
    private GeckoSession session;

    public GeckoView(Context context) { super(context); }

    public void setSession(GeckoSession session) { this.session = session; }

    public GeckoSession getSession() { return session; }
}
