/*
 * Declares an empty Activity subclass that adds no behaviour.
 */
package com.alronia.screen;

import android.app.Activity;

public class TransparentLauncher extends Activity {
}
