/*
 * Abstract base for home-style screens: it adds loadingStarted and loadingFinished hooks that
 * subclasses must implement, and defers onCreate to its parent.
 */
package com.mimelor.app;

import android.os.Bundle;

public abstract class MimelorHomeBaseActivity extends MimelorSlidingBaseActivity {
    
    public MimelorHomeBaseActivity(int titleRes) {
        super(titleRes);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
   

    protected abstract void loadingFinished(Boolean flag);

    protected abstract void loadingStarted();
}
