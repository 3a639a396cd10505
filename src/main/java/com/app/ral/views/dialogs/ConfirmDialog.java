/*
 * A confirmation dialog with no window title bar. Its setters return this, so they can be chained
 * before show(). Either button dismisses the dialog first and then calls the matching listener
 * method. The left button keeps the text from the layout; only the title, content, its gravity and
 * the right button's text can be changed.
 */
package com.app.ral.views.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.app.ral.R;

public class ConfirmDialog extends Dialog {
    private final TextView title;
    private final TextView content;
    private final TextView left;
    private final TextView right;
    /**
     * Null until setClickListener is called; while it is null, the buttons only dismiss.
     */
    private OnClickListener listener;

    public interface OnClickListener {
        void onRightClick();

        void onLeftClick();
    }

    public ConfirmDialog(Context context) {
        super(context);
        // Must come before setContentView; requesting a window feature after content is set throws
        // AndroidRuntimeException.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_confirm);
        title = findViewById(R.id.dialog_title);
        content = findViewById(R.id.dialog_content);
        left = findViewById(R.id.dialog_left);
        right = findViewById(R.id.dialog_right);
        left.setOnClickListener(view -> {
            dismiss();
            if (listener != null) {
                listener.onLeftClick();
            }
        });
        right.setOnClickListener(view -> {
            dismiss();
            if (listener != null) {
                listener.onRightClick();
            }
        });
    }

    /**
     * @param no 2 shows the right button alone, any other number both buttons
     */
    public ConfirmDialog setShowBtnNo(int no) {
        // Only the left button is affected, so a later call with any number other than 2 shows it
        // again.
        left.setVisibility(no == 2 ? View.GONE : View.VISIBLE);
        return this;
    }

    /**
     * This overload of Dialog.setTitle is chosen for String arguments and sets the layout's title
     * view. The window title is hidden by FEATURE_NO_TITLE.
     */
    public ConfirmDialog setTitle(String text) {
        title.setText(text);
        return this;
    }

    public ConfirmDialog setContent(String text) {
        content.setText(text);
        return this;
    }

    /**
     * Places the content text.
     */
    public ConfirmDialog setGravity(int gravity) {
        content.setGravity(gravity);
        return this;
    }

    public ConfirmDialog setRight(String text) {
        right.setText(text);
        return this;
    }

    public ConfirmDialog setClickListener(OnClickListener listener) {
        this.listener = listener;
        return this;
    }
}
