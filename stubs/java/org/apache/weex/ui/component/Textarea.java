// Stand-in for the Weex engine's textarea component: a multi-line EditText. Its value, placeholder
// and input events are not wired, since no script runs.
package org.apache.weex.ui.component;

import android.content.Context;
import android.text.InputType;
import android.widget.EditText;

import org.apache.weex.WXSDKInstance;
import org.apache.weex.ui.action.BasicComponentData;

public class Textarea extends WXComponent<EditText> {

    /** The lazy flag is not used: the stand-in makes every view when asked. */
    public Textarea(WXSDKInstance instance, WXVContainer parent, boolean isLazy, BasicComponentData basicComponentData) {
        super(instance, parent, basicComponentData);
    }

    @Override
    protected EditText initComponentHostView(Context context) {
        EditText editText = new EditText(context);
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        editText.setSingleLine(false);
        return editText;
    }
}
