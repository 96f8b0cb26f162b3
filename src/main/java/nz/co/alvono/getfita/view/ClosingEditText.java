/*
 * Subclasses EditText without adding behaviour, and each constructor passes its arguments
 * unchanged to the matching EditText constructor.
 */
package nz.co.alvono.getfita.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class ClosingEditText extends EditText {
    public ClosingEditText(Context context) {
        super(context);
    }

    /**
     * Layout inflation calls this two-argument constructor, so removing it would stop the view
     * from being declared in XML layouts.
     */
    public ClosingEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ClosingEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
