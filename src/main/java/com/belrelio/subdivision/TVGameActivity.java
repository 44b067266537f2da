/*
 * Adds nothing to GameActivity; it inherits all its behaviour under a separate class name.
 */
package com.belrelio.subdivision;

public class TVGameActivity extends GameActivity {
}
