/*
 * Stand-in for the SimpleTooltip library, which is not served here. A tooltip is a popup window;
 * the app only dismisses one.
 */
package io.github.douglasjunior.androidSimpleTooltip;

import android.widget.PopupWindow;

public class SimpleTooltip extends PopupWindow {
}
