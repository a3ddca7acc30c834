/*
 * Describes one migration step: its source version, its target version and the work that process
 * performs.
 */
package com.jaldetor.shotnget.updater;

import android.content.Context;

public abstract class Update {
    
    public abstract String getPreviousVersion();
    
    public abstract String getVersion();
    
    public abstract boolean process(Context context);
    
}
