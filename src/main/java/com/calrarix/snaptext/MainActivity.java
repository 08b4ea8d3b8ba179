/*
 * Declares an activity that adds nothing to Capacitor's BridgeActivity, so only its inherited
 * behavior runs.
 */
package com.calrarix.snaptext;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
}
