/* Stand-in for GeckoView (a browser engine Maven Central does not serve): only what the app calls. */
package org.mozilla.geckoview;

public enum AllowOrDeny { ALLOW, DENY }
