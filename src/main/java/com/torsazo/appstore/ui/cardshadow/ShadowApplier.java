/*
 * Contract for styling a view's background from its attribute set and default style attribute.
 */
package com.torsazo.appstore.ui.cardshadow;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public interface ShadowApplier {
    void apply(View view, Context context, AttributeSet attrs, int defStyleAttr);
}
